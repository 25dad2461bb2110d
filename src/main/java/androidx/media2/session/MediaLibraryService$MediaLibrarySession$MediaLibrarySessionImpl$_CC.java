/*
 * Static helpers that take a MediaLibrarySessionImpl and return its session or its callback by
 * calling the matching method on the object passed in.
 */
package androidx.media2.session;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 8, versionHash = "e694eb0f451250a160502658293f575d5b1df0579ba735ad0f54ee9a7cac42a1")
public final class MediaLibraryService$MediaLibrarySession$MediaLibrarySessionImpl$_CC {
    /**
     * Returns whatever the passed implementation's own getInstance gives.
     */
    public static MediaSession $default$getInstance(MediaLibraryService.MediaLibrarySession.MediaLibrarySessionImpl _this) {
        return _this.getInstance();
    }

    public static MediaSession.SessionCallback $default$getCallback(MediaLibraryService.MediaLibrarySession.MediaLibrarySessionImpl _this) {
        return _this.getCallback();
    }
}
