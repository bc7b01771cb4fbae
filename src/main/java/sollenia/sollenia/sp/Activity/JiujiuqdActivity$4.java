package sollenia.sollenia.sp.Activity;

import sollenia.sollenia.sp.cache.DataPreloader;

/**
 * Preload success and failure both call access$600 on the main thread, so a failed preload never
 * blocks entry.
 */
class JiujiuqdActivity$4 implements DataPreloader.PreloadCallback {
        final JiujiuqdActivity activity;
        
        JiujiuqdActivity$4(final JiujiuqdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPreloadComplete() {
            activity.runOnUiThread(() -> {
                JiujiuqdActivity.access$600(activity);
            });
        }

        @Override
        public void onPreloadFailed(String error) {
            activity.runOnUiThread(() -> {
                JiujiuqdActivity.access$600(activity);
            });
        }
    }
