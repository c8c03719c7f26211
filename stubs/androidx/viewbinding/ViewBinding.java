// Stand-in for androidx.viewbinding:viewbinding (not served here): the one interface the
// com.canhub.cropper image cropper's generated bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
