package expo.modules.privacydocument;

public final class R {
    private R() {}
}
