/*
 * Builds the first-run guide's pages up front and serves them to a ViewPager. onCreate inflates
 * one page per index, up to the longer of the two image arrays, and sets whichever images exist at
 * that index. It then shows the enter button on the last page only. That button's click stores the
 * guide flag through PrefUtils, starts MainActivity and finishes this screen. The adapter hands
 * out the prebuilt page views themselves, so each position keeps the same view for the activity's
 * life.
 */
package com.alrelio.snowapp;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alrelio.snowapp.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The first-run guide: page i shows foregroundImages[i] over backgroundImages[i], as many pages as
 * the longer array. The last page's button stores has_show_guide and opens MainActivity.
 */
public class GuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        TypedArray backgrounds = getResources().obtainTypedArray(R.array.backgroundImages);
        TypedArray foregrounds = getResources().obtainTypedArray(R.array.foregroundImages);
        final List<View> pages = new ArrayList<>();
        // Three backgrounds and two foregrounds give three pages, and the third has no foreground
        // set. At least one array must have an entry, since the last page is looked up by count -
        // 1 below.
        int count = Math.max(backgrounds.length(), foregrounds.length());
        for (int i = 0; i < count; i++) {
            // The null parent is used because the page is only added to the pager's container
            // later, in instantiateItem.
            View page = getLayoutInflater().inflate(R.layout.item_guide, null);
            if (i < backgrounds.length()) {
                ((ImageView) page.findViewById(R.id.guide_background)).setImageResource(backgrounds.getResourceId(i, 0));
            }
            if (i < foregrounds.length()) {
                ((ImageView) page.findViewById(R.id.guide_foreground)).setImageResource(foregrounds.getResourceId(i, 0));
            }
            pages.add(page);
        }
        // The typed arrays are released once every resource id has been read, and the ids stay
        // usable after that.
        backgrounds.recycle();
        foregrounds.recycle();
        // Only the last page's enter button is made visible here; no other page's button is
        // touched.
        View enter = pages.get(count - 1).findViewById(R.id.guide_enter);
        enter.setVisibility(View.VISIBLE);
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtils.putBoolean(getApplicationContext(), "has_show_guide", true);
                startActivity(new Intent(GuideActivity.this, MainActivity.class));
                // Finishing removes the guide from the back stack, so Back from MainActivity does
                // not return to it.
                finish();
            }
        });
        ViewPager viewPager = findViewById(R.id.guide_viewpager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // The keys are the page views themselves, because instantiateItem returns the view
                // it adds.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Removing only detaches the view; it stays in pages and is added again when its
                // position comes back.
                container.removeView((View) object);
            }
        });
    }
}
