/*
 * Plays a looping encounter soundtrack on the client and keeps it in step with a timeline sent by
 * the server. Each payload updates the desired state and a local clock anchor. A check at the end
 * of every client tick then stops, retries or starts a tickable sound, whose audio stream is
 * decoded off-thread from the resource and seeked to the estimated elapsed position. Playback is
 * dropped when volume is muted, the player or level is gone, the encounter is paused or not
 * playing, or no update has arrived for 15 seconds. The static state is changed on the client
 * thread, while the volatile fields are also read by the background loader.
 */
package com.jalsaza.client;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.network.payload.FinaleMusicS2CPayload;
import com.jalsaza.registry.ModSounds;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.floats.FloatConsumer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFormat;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.FloatSampleSource;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Util;

public final class FinaleMusicPlayer {
    public static final Identifier FILE = ThoriumSMP.id("sounds/music/thorium_king.ogg");
    /**
     * If no payload arrives for this many milliseconds, tick treats the server state as stale and
     * stops the track.
     */
    private static final long STALE_MS = 15_000L;
    private static FinaleMusicS2CPayload desired;
    /**
     * Server elapsed time captured at the last payload; together with receivedNano it lets
     * elapsed() extrapolate, and both are volatile because the background loader reads them.
     */
    private static volatile long timelineMs;
    private static volatile long receivedNano;
    private static volatile boolean paused;
    private static MusicSound sound;
    /**
     * nanoTime before which no new start is tried; 0 means try on the next tick.
     */
    private static long nextAttempt;
    private static long startedNano;
    /**
     * Shared by the client thread and the loader thread so that a missing file or a load failure
     * is logged at most once per connection; reset on disconnect.
     */
    private static volatile boolean warned;
    private static int starts;

    private FinaleMusicPlayer() {}

    public static void initialize() {
        // Network callbacks do not run on the client thread, so receive is handed to the client
        // executor to keep the static state touched from one thread.
        ClientPlayNetworking.registerGlobalReceiver(FinaleMusicS2CPayload.TYPE, (payload, context) ->
            context.client().execute(() -> receive(payload)));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            stop(client);
            desired = null;
            warned = false;
        });
        ClientTickEvents.END_CLIENT_TICK.register(FinaleMusicPlayer::tick);
    }

    private static void receive(FinaleMusicS2CPayload next) {
        Minecraft client = Minecraft.getInstance();
        // Only a change of encounter, paused or playing restarts the sound; a payload that merely
        // advances elapsedMs re-anchors the clock but leaves a running track where it is.
        boolean changed = desired == null || !desired.encounter().equals(next.encounter())
            || desired.paused() != next.paused() || desired.playing() != next.playing();
        // Negative server times are clamped to 0.
        timelineMs = Math.max(0L, next.elapsedMs());
        receivedNano = System.nanoTime();
        paused = next.paused();
        desired = next;
        if (changed) {
            stop(client);
            // Clearing the throttle lets the new state start on the very next tick instead of
            // waiting out the 2 second retry delay.
            nextAttempt = 0L;
        }
    }

    private static long elapsed() {
        // Example: timelineMs 30000, last payload 1.5 s ago, not paused gives 31500; while paused
        // it stays 30000, and a negative nanoTime gap counts as 0.
        return timelineMs + (paused ? 0L : Math.max(0L, System.nanoTime() - receivedNano) / 1_000_000L);
    }

    private static void tick(Minecraft client) {
        // Muting master or records volume stops the track and clears the throttle, so unmuting
        // restarts it at once.
        if (client.options.getSoundSourceVolume(SoundSource.MASTER) <= 0.0F
            || client.options.getSoundSourceVolume(SoundSource.RECORDS) <= 0.0F) {
            stop(client);
            nextAttempt = 0L;
            return;
        }
        if (client.player == null || client.level == null || desired == null || !desired.playing()
            || desired.paused() || System.nanoTime() - receivedNano > STALE_MS * 1_000_000L) {
            stop(client);
            return;
        }
        if (sound != null) {
            // An active sound, or one started less than 10 s ago and possibly still loading, is
            // left alone.
            if (client.getSoundManager().isActive(sound) || System.nanoTime() - startedNano < 10_000_000_000L) return;
            // A track that is no longer active after the grace period failed to load;
            // retry at the bounded cadence below.
            stop(client);
        }
        long now = System.nanoTime();
        if (now < nextAttempt) return;
        // The throttle is set before the resource lookup, so a missing file is also rechecked only
        // every 2 seconds.
        nextAttempt = now + 2_000_000_000L;
        Optional<Resource> resource = client.getResourceManager().getResource(FILE);
        if (resource.isEmpty()) {
            if (!warned) {
                warned = true;
                ThoriumSMP.LOGGER.info("King soundtrack not installed: assets/thoriumsmp/sounds/music/thorium_king.ogg (optional)");
            }
            return;
        }
        // The start position is not fixed here; getAudioStream computes it when the stream is
        // opened, so loading time is included.
        sound = new MusicSound(desired.encounter(), resource.get());
        startedNano = now;
        // Counts every start handed to the sound manager, retries included; read through
        // playbackStarts.
        starts++;
        client.getSoundManager().play(sound);
    }

    private static void stop(Minecraft client) {
        if (sound != null) {
            // Marking retired first makes an in-flight loader discard its stream, canPlaySound
            // refuse, and the instance stop itself on its next tick.
            sound.retired = true;
            client.getSoundManager().stop(sound);
            sound = null;
        }
    }

    public static boolean playing() {
        // False while a newly started sound is still loading, since the sound manager does not yet
        // report it active.
        return sound != null && Minecraft.getInstance().getSoundManager().isActive(sound);
    }

    public static int playbackStarts() {
        return starts;
    }

    public static SoundSource category() {
        return sound == null ? SoundSource.RECORDS : sound.getSource();
    }

    /**
     * Non-positional looping instance (relative, no attenuation) at fixed volume 0.45 whose audio
     * comes from the overridden getAudioStream.
     */
    private static final class MusicSound extends AbstractTickableSoundInstance {
        final UUID encounter;
        final Resource resource;
        volatile boolean retired;

        MusicSound(UUID encounter, Resource resource) {
            super(ModSounds.THORIUM_KING_BATTLE, SoundSource.RECORDS, SoundInstance.createUnseededRandom());
            this.encounter = encounter;
            this.resource = resource;
            this.volume = 0.45F;
            this.pitch = 1.0F;
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.looping = true;
            this.delay = 0;
        }

        /**
         * Lets the sound manager start the instance even when its computed volume is zero.
         */
        @Override public boolean canStartSilent() { return true; }
        @Override public boolean canPlaySound() { return !retired; }
        @Override public void tick() { if (retired) stop(); }

        @Override
        public CompletableFuture<AudioStream> getAudioStream(SoundBufferLibrary library, Identifier id, boolean repeat) {
            // Opening, scanning and seeking may decode a lot of audio, so they run on the
            // background executor.
            return CompletableFuture.supplyAsync(() -> {
                OggLoop stream = null;
                try {
                    stream = new OggLoop(resource);
                    stream.seek(elapsed());
                    // If stop ran during loading, the stream is closed through the catch block
                    // rather than handed to the sound manager.
                    if (retired) throw new IOException("Encounter stopped while loading audio");
                    return stream;
                } catch (IOException | RuntimeException error) {
                    if (stream != null) {
                        try { stream.close(); } catch (IOException ignored) {}
                    }
                    // Failures after retirement are expected and not logged; other failures share
                    // the once-per-connection warned flag with the missing-file message.
                    if (!retired && !warned) {
                        warned = true;
                        ThoriumSMP.LOGGER.warn("Could not play optional King soundtrack", error);
                    }
                    throw new CompletionException(error);
                }
            }, Util.backgroundExecutor());
        }
    }

    /**
     * Sample source that decodes the Ogg Vorbis resource and reopens it at end of stream so
     * playback loops; frames is the track length found by lastGranule.
     */
    private static final class OggLoop implements FloatSampleSource {
        private final Resource resource;
        private JOrbisAudioStream decoder;
        private final AudioFormat format;
        /**
         * Holds samples decoded past the seek target so they are played before any new decoding.
         */
        private FloatArrayList carry = new FloatArrayList();
        private final long frames;

        OggLoop(Resource resource) throws IOException {
            this.resource = resource;
            this.frames = lastGranule(resource);
            InputStream input = resource.open();
            try {
                this.decoder = new JOrbisAudioStream(input);
            } catch (Throwable error) {
                try { input.close(); } catch (IOException suppressed) { error.addSuppressed(suppressed); }
                throw error;
            }
            this.format = decoder.getFormat();
        }

        void seek(long ms) throws IOException {
            if (frames <= 0L) throw new IOException("Soundtrack has no complete Vorbis audio stream");
            // Position wraps around the loop length. Example at 44100 Hz with frames 4410000 (100
            // s): ms 130000 gives 5733000 % 4410000 = 1323000, i.e. 30 s in.
            long frame = (long) (ms / 1000.0 * format.getSampleRate() % frames);
            // Samples are interleaved, so the skip count is frames times channels; a one-element
            // array lets the lambda change it.
            long[] remaining = {frame * format.getChannels()};
            // Decoded samples are dropped until the count reaches zero and the rest of that chunk
            // goes to carry; if the decoder ends first, the loop stops and readChunk reopens from
            // the start.
            while (remaining[0] > 0L && decoder.readChunk(value -> {
                if (remaining[0] > 0L) remaining[0]--;
                else carry.add(value);
            })) {}
        }

        @Override public AudioFormat getFormat() { return format; }

        @Override public boolean readChunk(FloatConsumer consumer) throws IOException {
            // Carry is emitted alone as one chunk before any further decoding.
            if (!carry.isEmpty()) {
                for (int i = 0; i < carry.size(); i++) consumer.accept(carry.getFloat(i));
                carry.clear();
                return true;
            }
            // At end of stream the resource is reopened from the beginning; false is returned only
            // if a fresh decoder yields nothing.
            if (decoder.readChunk(consumer)) return true;
            decoder.close();
            decoder = new JOrbisAudioStream(resource.open());
            return decoder.readChunk(consumer);
        }

        @Override public void close() throws IOException { decoder.close(); carry.clear(); }

        /**
         * Walks the Ogg pages of the file: the 27 byte page header carries at byte 6 a granule
         * position counting samples per channel, so its maximum is the track length in frames;
         * byte 26 gives the number of lacing bytes, whose sum is the page body length to skip.
         */
        private static long lastGranule(Resource resource) throws IOException {
            long result = 0L;
            long bytes = 0L;
            try (InputStream input = resource.open()) {
                for (byte[] header = input.readNBytes(27);
                     header.length != 0;
                     header = input.readNBytes(27)) {
                    // An empty read is a clean end; a short header, a missing capture pattern or a
                    // nonzero version byte is rejected.
                    if (header.length != 27 || header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S' || header[4] != 0) {
                        throw new IOException("Invalid Ogg page");
                    }
                    long granule = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getLong(6);
                    // Negative granules, such as -1 on pages where no packet ends, are ignored.
                    if (granule >= 0L) result = Math.max(result, granule);
                    int count = header[26] & 255;
                    byte[] lacing = input.readNBytes(count);
                    if (lacing.length != count) throw new EOFException("Truncated Ogg lacing");
                    int length = 0;
                    for (byte segment : lacing) length += segment & 255;
                    input.skipNBytes(length);
                    // Running total of bytes consumed, checked against a 64 MiB limit.
                    bytes += 27L + count + length;
                    // Refuse oversized soundtracks.
                    if (bytes > 64L * 1024L * 1024L) {
                        throw new IOException("Soundtrack exceeds 64 MiB; export a smaller looping Vorbis track");
                    }
                }
            }
            return result;
        }
    }
}
