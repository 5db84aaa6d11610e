// Stand-in for the host (Minecraft 26.2): Brigadier kind of a command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
