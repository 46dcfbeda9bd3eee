package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Download callback bound to one activity and track; it hands the result back to the activity.
 */
final class Audio322768$16              
    implements AudioDownloader.DownloadListener
{

    @Override
    public final void onDownloaded(DownloadResult res)
    { 
        activity.onTrackDownloaded(item, res);
    }

    @Override
    public final void onError(String reportPage, int code)
    {
        // Only codes -3 and -1 keep the report page for the activity; all other codes are ignored.
        switch (code)
        {
        default:
            return;

        case -3:
        case -1:
            activity.errorReportPage = reportPage;
            break;
        }
     
    }

    final Audio322768 activity;
    final AudioItem item;

    Audio322768$16(Audio322768 this$0, AudioItem audioitem)
    {
        activity = this$0;
        item = audioitem;
    }
}
