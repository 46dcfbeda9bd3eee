package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

final class Audio322762$16
    implements Downloader.Listener
{

    final Audio322762 this$0;
    final AudioItem val$item;

    Audio322762$16(Audio322762 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        // Passes the result to the outer activity's private handler through the synthetic
        // accessor.
        Audio322762.access$3300(this$0, val$item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        // Only error codes -1 and -3 keep the response text in lastBadHtml; all other codes are
        // ignored.
        case -3: 
        case -1: 
            this$0.lastBadHtml = s;
            break;
        }
    }
}
