package expo.modules.composertextlayout;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int tada_composer_content_size_watcher = 2131362408;
    }
}
