// Stand-in for the Wear support library's android.support.wearable.view.ImageReference: the type a page
// background is given as; the app gives none (FragmentGridPagerAdapter.getBackground answers null).
package android.support.wearable.view;

public class ImageReference {
    private ImageReference() {
    }
}
