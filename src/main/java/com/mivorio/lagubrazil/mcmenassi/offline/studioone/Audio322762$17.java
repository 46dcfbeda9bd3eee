package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

final class Audio322762$17
    implements TrackInfoListener
{

    final Audio322762 this$0;
    final AudioItem val$item;

    Audio322762$17(Audio322762 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before the info dialog (2) is shown.
        this$0.removeDialog(3);
        Audio322762.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // Empty strings rather than null, so the dialog shows blank fields when no track info
            // is available.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, because this path never supplies shoutcast data.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio322762.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio322762.access$5500(this$0);
        this$0.showDialog(2);
    }
}
