package expo.modules.pixelsampler;

public final class R {
    private R() {}
}
