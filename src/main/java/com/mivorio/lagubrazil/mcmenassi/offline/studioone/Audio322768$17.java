package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Track-info callback that fills the info fields and shows dialog 2 in place of progress dialog 3.
 */
final class Audio322768$17                      
    implements TrackInfoListener
{

    final Audio322768 activity;
    final AudioItem item;

    Audio322768$17(Audio322768 this$0, AudioItem audioitem)
    {
        activity = this$0;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.dismissTrackInfoProgress();
        activity.infoTitle = item.title;
        // With no info, artist, album and genre are set to empty so values from an earlier track
        // are not shown.
        if (trackinfo != null)
        {
        	activity.infoArtist = trackinfo.artist;
        	activity.infoAlbum = trackinfo.album;
        	activity.infoGenre = trackinfo.genre;
        } else
        {
        	activity.infoArtist = "";
        	activity.infoAlbum = "";
        	activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.applyTrackInfo();
        // Fields are applied before the dialog is prepared and shown so it displays this track.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
