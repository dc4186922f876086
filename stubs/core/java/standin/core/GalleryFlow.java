/*
 * Part of the engine stand-in (see Engine): the image gallery of a chat. The gallery asks
 * for the images of one chat and pages through them in the chat's order.
 */
package standin.core;

import com.google.gson.JsonArray;

import java.util.Locale;

final class GalleryFlow {

    private GalleryFlow() {
    }

    static void register() {
        Engine.register("vcontactimages", GalleryFlow::contactImages);
    }

    /** vcontactimages:update {vid}: the image files of that chat that the opened profile keeps. */
    private static void contactImages(Engine e, Engine.Request r) {
        if (!"update".equals(r.id) || e.self == null) {
            return;
        }
        String vid = Social.vid(e, r.str("vid"));
        JsonArray files = new JsonArray();
        for (FilesFlow.Entry en : FilesFlow.entries(e)) {
            if (en.peer.equals(vid) && en.file.name.toLowerCase(Locale.US).matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)")) {
                files.add(FilesFlow.item(e, en));
            }
        }
        e.send("vcontactimages", "update", Engine.obj("files", files));
    }
}
