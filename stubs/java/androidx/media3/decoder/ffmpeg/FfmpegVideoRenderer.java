// Stand-in for media3's FFmpeg video renderer (androidx.media3.decoder.ffmpeg.FfmpegVideoRenderer), a
// native FFmpeg build that no served package has: the served org.jellyfin.media3 decoder brings only
// FfmpegAudioRenderer. It takes the constructor that the renderers factories call; with no FFmpeg
// video decoder here it reports every format unsupported, so the player leaves video to the others.
package androidx.media3.decoder.ffmpeg;

import android.os.Handler;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.Decoder;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.VideoDecoderOutputBuffer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.video.DecoderVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public final class FfmpegVideoRenderer extends DecoderVideoRenderer {

    public FfmpegVideoRenderer(long allowedJoiningTimeMs, Handler eventHandler,
            VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
        super(allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify);
    }

    @Override
    public String getName() {
        return "FfmpegVideoRenderer";
    }

    @Override
    public int supportsFormat(Format format) {
        return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    protected Decoder<DecoderInputBuffer, ? extends VideoDecoderOutputBuffer, ? extends DecoderException> createDecoder(
            Format format, CryptoConfig cryptoConfig) throws DecoderException {
        throw new DecoderException("no FFmpeg video decoder in this build");
    }

    @Override
    protected void renderOutputBufferToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface) {
    }

    @Override
    protected void setDecoderOutputMode(int outputMode) {
    }
}
