package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Fallback that shows the info dialog with only the title and description from the item.
 */
final class Audio322768$18
    implements Runnable
{

    final AudioItem item;
    final Audio322768 activity;

    Audio322768$18(Audio322768 this$0, AudioItem audioitem)
    {
        activity = this$0;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.dismissTrackInfoProgress();
        // Prepared before the fields are filled, unlike the listener path, so it may show fields
        // set earlier.
        activity.prepareTrackInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
