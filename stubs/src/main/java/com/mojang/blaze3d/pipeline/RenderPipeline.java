// Stand-in for the host (Minecraft 26.2): a named GPU pipeline (only a name here).
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String location) {
}
