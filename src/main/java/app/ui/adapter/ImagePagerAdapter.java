/*
 * Feeds a ViewPager with one page per image URL. Each page is inflated from swipe_layout, and its
 * image is loaded through HttpRequest with the shared RefreshIndicator at original cache size.
 * instantiateItem returns the page view itself. That is why isViewFromObject compares by identity
 * and destroyItem removes that same object from the container.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import app.config.RefreshIndicator;
import es.midetec.culturemapp.core.util.HttpRequest;
import es.midetec.riabilbao.R;

import java.util.List;

/**
 * Pager adapter that shows one image per URL of the list.
 */
public class ImagePagerAdapter extends PagerAdapter {

    public Context context;
    public LayoutInflater inflater;

    public List<String> imageUrls;

    public RefreshIndicator imageLoader;

    public ImagePagerAdapter(Context context, List<String> imageUrls, RefreshIndicator imageLoader) {
        this.context = context;
        this.imageUrls = imageUrls;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages serve as their own keys, so identity is the whole test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The inflater is fetched from the context on every page and kept in the public field.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView = inflater.inflate(R.layout.swipe_layout, container, false);
        ImageView image_view = (ImageView) itemView.findViewById(R.id.image_view);

        System.out.println(imageUrls);
        if (imageUrls != null && imageUrls.size() >= position)
            HttpRequest.setImageFromUrl(imageLoader, image_view, imageUrls.get(position), HttpRequest.CacheSizes.ORIGINAL);

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of swipe_layout to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }
}
