/*
 * Routes download callbacks to one AudioActivity: a finished download goes with its item to the
 * activity's static result handler, and some error codes save the returned content on the
 * activity.
 */
package com.elravia.new_music_marwa_loud;

final class DownloadCallback
    implements DownloadManager.Callback {

        @Override
        public final void onDownloadFinished(DownloadResult result) {
            AudioActivity.handleDownloadResult(activity, item, result);
        }

        @Override
        public final void onDownloadError(String content, int code) {
            switch(code) {
            // Only codes -3 and -1 store the content in lastBadHtml; any other code is dropped.
            case -3:
            case -1:
                activity.lastBadHtml = content;
            }
        }

        DownloadCallback(AudioActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        final AudioActivity activity;
        final AudioItem item;
}
