package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

final class Audio322762$18
    implements Runnable
{

    final Audio322762 this$0;
    final AudioItem val$item;

    Audio322762$18(Audio322762 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Fallback without lookup data: only the item's own title and description are shown.
        this$0.removeDialog(3);
        Audio322762.access$5300(this$0);
        Audio322762.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio322762.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
