/*
 * Turns a block entity's stadium score into floating text on one face of the screen, in two steps.
 * extractRenderState reads the block state and score and decides whether the screen is visible
 * from power, size and camera side. It then lays out Line entries in block units, picking one of
 * four layouts from the score: title only, queue, winners or live score with team names. submit
 * later reads that State, moves to the centre of the screen face, turns to match the facing and
 * draws each line scaled and centred.
 */
package com.jalsaza.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.jalsaza.block.StadiumScreenBlock;
import com.jalsaza.block.StadiumScreenBlockEntity;
import com.jalsaza.registry.ModBlocks;
import com.jalsaza.stadium.StadiumScore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

public final class StadiumScoreboardRenderer
        implements BlockEntityRenderer<StadiumScreenBlockEntity, StadiumScoreboardRenderer.State> {

    /**
     * Passed as the packed light value for every text submission.
     */
    private static final int FULL_BRIGHT = 0x00f000f0;
    private static final int RED = 0xFFFF646C;
    private static final int BLUE = 0xFF63C9FF;
    private static final int GOLD = 0xFFFFD54A;
    private final Font font;

    public StadiumScoreboardRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(StadiumScreenBlockEntity entity, State state, float partialTick, Vec3 camera,
            ModelFeatureRenderer.CrumblingOverlay crumbling) {
        // The super call fills state.blockPos, which the face position below depends on.
        BlockEntityRenderer.super.extractRenderState(entity, state, partialTick, camera, crumbling);
        state.facing = entity.getBlockState().getValue(StadiumScreenBlock.FACING);
        state.wall = entity.getBlockState().is(ModBlocks.STADIUM_WALL_SCOREBOARD);
        state.width = entity.width();
        // The wall variant's face sits 0.375 behind the block centre, against the facing, while
        // the other sits half a block in front. For stepX 1 and x 10 that gives a face at 10.5 -
        // 0.375 = 10.125 or at 10.5 + 0.5 = 11.0.
        double inset = state.wall ? -0.375D : 0.5D;
        double faceX = state.blockPos.getX() + 0.5D + state.facing.getStepX() * inset;
        double faceZ = state.blockPos.getZ() + 0.5D + state.facing.getStepZ() * inset;
        // only shown when the camera is in front of the screen face
        double viewFront = (camera.x - faceX) * state.facing.getStepX()
                + (camera.z - faceZ) * state.facing.getStepZ();
        // viewFront is the dot product of the camera offset with the facing, so it is positive
        // only on the side the face points to. Clearing lines when hidden leaves no text from an
        // earlier frame in the state.
        state.visible = entity.powered() && state.width > 0 && entity.height() > 0 && viewFront > 0.0D;
        if (!state.visible) {
            state.lines = List.of();
            return;
        }

        float width = entity.width();
        float height = entity.height();
        StadiumScore score = entity.score();
        List<Line> lines = new ArrayList<>();
        // Y values are fractions of height above the block origin, and x values are offsets from
        // the middle of the screen's width.
        if (score.status().equals("READY")) {
            line(lines, "Nexus Stadium", 0.0F, height * 0.50F, width * 0.85F, height * 0.18F, 0xFFFFFFFF);
        } else if (score.status().equals("QUEUE")) {
            line(lines, "Nexus Stadium", 0.0F, height * 0.91F, width * 0.85F, height * 0.07F, 0xFFFFFFFF);
            int waiting = score.redNames().size() + score.blueNames().size();
            int index = 0;
            for (String name : score.redNames()) {
                waiting(lines, name, index++, waiting, width, height, RED);
            }
            for (String name : score.blueNames()) {
                waiting(lines, name, index++, waiting, width, height, BLUE);
            }
        } else if (!score.winningNames().isEmpty()) {
            line(lines, "WINNER", 0.0F, height * 0.67F, width * 0.85F, height * 0.27F, GOLD);
            List<String> names = score.winningNames();
            float winnerHeight = height * (names.size() == 1 ? 0.14F : 0.08F);
            for (int i = 0; i < names.size(); i++) {
                float y = names.size() == 1 ? height * 0.28F : height * (0.40F - i * 0.085F);
                line(lines, names.get(i), 0.0F, y, width * 0.85F, winnerHeight, GOLD);
            }
        } else {
            line(lines, "Nexus Stadium", 0.0F, height * 0.91F, width * 0.85F, height * 0.07F, 0xFFFFFFFF);
            float scoreY = height * 0.64F;
            float scoreHeight = height * 0.32F;
            line(lines, Integer.toString(score.red()), -width * 0.25F, scoreY, width * 0.32F, scoreHeight, RED);
            line(lines, ":", 0.0F, scoreY, width * 0.12F, scoreHeight * 0.75F, 0xFFEEEEEE);
            line(lines, Integer.toString(score.blue()), width * 0.25F, scoreY, width * 0.32F, scoreHeight, BLUE);
            names(lines, score.redNames(), -width * 0.25F, width, height, RED);
            names(lines, score.blueNames(), width * 0.25F, width, height, BLUE);
        }
        // An unmodifiable copy is stored, so submit reads a list that later layout code cannot
        // change.
        state.lines = List.copyOf(lines);
    }

    /**
     * A single queued player gets a two-row message. Otherwise each player gets one row, and the
     * rows are centred on 0.45 of the height. With 5 waiting, gap = min(0.18, 0.14) = 0.14 and
     * first = 0.73, so the rows fall at 0.73, 0.59, 0.45, 0.31 and 0.17.
     */
    private void waiting(List<Line> lines, String name, int index, int waiting, float width, float height, int color) {
        if (waiting == 1) {
            line(lines, name, 0.0F, height * 0.57F, width * 0.85F, height * 0.14F, color);
            line(lines, "is waiting in queue for a duel", 0.0F, height * 0.37F, width * 0.85F, height * 0.10F, color);
        } else {
            float gap = Math.min(0.18F, 0.70F / waiting);
            float first = 0.45F + ((waiting - 1) * gap) / 2.0F;
            line(lines, name + " is waiting in queue for a duel", 0.0F,
                    height * (first - index * gap), width * 0.85F, height * gap * 0.80F, color);
        }
    }

    private void names(List<Line> lines, List<String> names, float centerX, float width, float height, int color) {
        // One name is drawn large at 0.28 of the height. More names go in rows starting at 0.39
        // and stepping down 0.085 each, with text slightly smaller for two than for three or more.
        float scale = height * (names.size() == 1 ? 0.14F : names.size() == 2 ? 0.09F : 0.08F);
        for (int i = 0; i < names.size(); i++) {
            float y = names.size() == 1 ? height * 0.28F : height * (0.39F - i * 0.085F);
            line(lines, names.get(i), centerX, y, width * 0.43F, scale, color);
        }
    }

    private void line(List<Line> lines, String value, float x, float y, float maxWidth, float maxHeight, int color) {
        FormattedCharSequence text = Component.literal(value).getVisualOrderText();
        int textWidth = this.font.width(text);
        // The font's line height is 9 units, so the scale is the smaller of the height fit and the
        // width fit. Max(1, …) keeps an empty string from dividing by zero. For example, with
        // textWidth 60, maxWidth 1.7 and maxHeight 0.18, the scale is min(0.02, 0.0283) = 0.02.
        float scale = Math.min(maxHeight / 9.0F, maxWidth / Math.max(1, textWidth));
        lines.add(new Line(text, textWidth, x, y, scale, color));
    }

    @Override
    public void submit(State state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!state.visible) {
            return;
        }
        Direction right = state.facing.getCounterClockWise();
        // The extra 0.002 puts the text just in front of the face so it does not sit flush with
        // the surface.
        double depth = state.wall ? -0.375D + 0.002D : 0.5D + 0.002D;
        poses.pushPose();
        // Shifting by (width - 1) / 2 along the right direction centres the text on a screen
        // several blocks wide. A width of 3 moves it one block over, to the middle block.
        poses.translate(0.5D + right.getStepX() * (state.width - 1) / 2.0D + state.facing.getStepX() * depth,
                0.0D, 0.5D + right.getStepZ() * (state.width - 1) / 2.0D + state.facing.getStepZ() * depth);
        poses.mulPose(Axis.YP.rotationDegrees(-state.facing.toYRot()));
        for (Line line : state.lines) {
            poses.pushPose();
            poses.translate(line.x(), line.y(), 0.0F);
            // The negative Y scale flips the text, because font coordinates grow downward while
            // block space grows upward.
            poses.scale(line.scale(), -line.scale(), line.scale());
            // Offsetting by half the text width and half of 9 centres each line on its x and y
            // point.
            collector.submitText(poses, -line.width() / 2.0F, -4.5F, line.text(), false, Font.DisplayMode.NORMAL,
                    FULL_BRIGHT, line.color(), 0, 0);
            poses.popPose();
        }
        poses.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public int getViewDistance() {
        return 256;
    }

    /**
     * The fields are written in extractRenderState and read in submit. Until extraction sets
     * visible, the default state draws nothing.
     */
    public static final class State extends BlockEntityRenderState {
        boolean visible;
        boolean wall;
        Direction facing = Direction.NORTH;
        int width;
        List<Line> lines = List.of();
    }

    /**
     * width is the font width before scaling, x and y are in block units, and scale turns font
     * units into blocks.
     */
    private record Line(FormattedCharSequence text, int width, float x, float y, float scale, int color) {
    }
}
