// Stand-in for the intro library, which no registry serves: the translation a view gets as its slide scrolls.
package agency.tango.materialintroscreen.animations;

import android.view.View;

public interface IViewTranslation {
    void translate(View view, float percentage);
}
