/*
 * Shows the welcome pages in a ViewPager with a row of dot indicators and a vertical parallax
 * effect. onCreate copies this instance's page list into the static loadedPages, which the static
 * pager adapter and each page fragment read by index, so that list must be filled before the
 * adapter is attached. Each page fragment stores only its index in its arguments and reads its
 * images and title from the shared list. Pressing get started records that the pages were seen and
 * sends the user back to SplashActivity.
 */
package in.lanbemex.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import app.util.AppUtils;

public class WelcomeActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Static so that the static adapter and page fragments can reach it. onCreate refills it on
     * every run.
     */
    public static final ArrayList<WelcomePage> loadedPages = new ArrayList<>();
    /**
     * The order of the entries sets the page order. Each entry holds a background, an image and a
     * title resource.
     */
    public final WelcomePage[] pages = {
            new WelcomePage(R.drawable.welcome001bk, R.drawable.welcome001, R.string.text_welcome_page_1),
            new WelcomePage(R.drawable.welcome002bk, R.drawable.welcome002, R.string.text_welcome_page_2),
            new WelcomePage(R.drawable.welcome003bk, R.drawable.welcome003, R.string.text_welcome_page_3),
            new WelcomePage(R.drawable.welcome004bk, R.drawable.welcome004, R.string.text_welcome_page_4),
            new WelcomePage(R.drawable.welcome005bk, R.drawable.welcome005, R.string.text_welcome_page_5),
            new WelcomePage(R.drawable.welcome006bk, R.drawable.welcome006, R.string.text_welcome_page_6),
            new WelcomePage(R.drawable.welcome007bk, R.drawable.welcome007, R.string.text_welcome_page_7),
            new WelcomePage(R.drawable.welcome008bk, R.drawable.welcome008, R.string.text_welcome_page_8),
    };

    /**
     * Returns the shared static list itself, so callers see every later clear and refill.
     */
    public static ArrayList getLoadedPages() {
        return loadedPages;
    }

    private void onGetStarted(View view) {
        // Updates both the in-memory flag and the stored preference, so SplashActivity skips the
        // welcome branch now and on later launches.
        AppUtils.showWelcomePage = false;
        SharedPreferences.Editor editor = getSharedPreferences("LanbeMexPreferences", MODE_PRIVATE).edit();
        editor.putBoolean("welcomePage", AppUtils.showWelcomePage);
        // commit writes synchronously, so the preference is stored before SplashActivity starts.
        editor.commit();

        Intent intent = new Intent(WelcomeActivity.this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);

        RadioGroup indicatorGroup = findViewById(R.id.radioGroupWelcomePageIndicator);
        // Any dots declared in the layout are removed, and one dot is added per page below.
        indicatorGroup.removeAllViews();
        // The group and each dot are disabled, so the dots only show position and ignore taps.
        indicatorGroup.setEnabled(false);

        // Cleared first so that a recreated activity does not append a second set of pages.
        loadedPages.clear();
        for (WelcomePage welcomePage : pages) {
            loadedPages.add(welcomePage);
            RadioButton radioButton = new RadioButton(this);
            radioButton.setEnabled(false);
            radioButton.setButtonDrawable(R.drawable.dot_radio_button);
            indicatorGroup.addView(radioButton);
        }
        ((RadioButton)indicatorGroup.getChildAt(0)).setChecked(true);

        WelcomePagerAdapter welcomePagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
        ViewPager welcomeViewPager = findViewById(R.id.container);
        welcomeViewPager.setAdapter(welcomePagerAdapter);
        welcomeViewPager.setPageTransformer(true, new ParallaxPageTransformer());
        welcomeViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Ignores positions past the last loaded page; with eight pages, position 8 would
                // return here.
                if (position > getLoadedPages().size() - 1) {
                    return;
                }
                ((RadioButton)indicatorGroup.getChildAt(position)).setChecked(true);
                super.onPageSelected(position);
            }
        });

        Button getStartedButton = findViewById(R.id.buttonWelcomeGetStarted);
        getStartedButton.setOnClickListener(view -> onGetStarted(view));
    }

    /**
     * Moves each page's logo and hero image in opposite vertical directions as the page slides.
     */
    public static class ParallaxPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            View logo = page.findViewById(R.id.imageViewWelcomeLogo);
            View welcomeHeroLabel = page.findViewById(R.id.imageViewWelcomeHero);
            int pageHeight = page.getHeight();
            if (position < -1) { // [-Infinity,-1)
                // The page is way off-screen to the left
                logo.setTranslationY(0);
                welcomeHeroLabel.setTranslationY(0);
            } else if (position <= 1) { // [-1,1]
                // On a 1000 px tall page at position 0.5, the logo moves down 500 px and the hero
                // image up 500 px. At 0, both rest in place.
                logo.setTranslationY(pageHeight * position);
                welcomeHeroLabel.setTranslationY(pageHeight * -position);
            } else { // (1,+Infinity]
                // The page is way off-screen to the right
                logo.setTranslationY(0);
                welcomeHeroLabel.setTranslationY(0);
            }
        }
    }

    public static class WelcomePagerAdapter extends FragmentPagerAdapter {

        public WelcomePagerAdapter(FragmentManager fm) {
            // 1 = only the current fragment is resumed
            super(fm, 1);
        }

        @Override
        public int getCount() {
            // The page count follows loadedPages, so it is zero until onCreate fills the list.
            return WelcomeActivity.getLoadedPages().size();
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return WelcomePageFragment.newInstance(position);
        }
    }

    public static class WelcomePageFragment extends Fragment {

        /**
         * The index goes into arguments so that a fragment the framework recreates still knows its
         * page.
         */
        public static WelcomePageFragment newInstance(int sectionNumber) {
            WelcomePageFragment fragment = new WelcomePageFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("page_number", sectionNumber);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_welcome_screen, container, false);

            // Defaults to page 0 if the argument is missing. The index must fall within
            // loadedPages.
            int page = getArguments().getInt("page_number", 0);
            // The cast is needed because getLoadedPages returns a raw ArrayList.
            WelcomePage welcomePage = (WelcomePage) getLoadedPages().get(page);
            ImageView welcomeHeroImageView = rootView.findViewById(R.id.imageViewWelcomeHero);
            ImageView welcomeLogoImageView = rootView.findViewById(R.id.imageViewWelcomeLogo);
            TextView welcomePageTitleTextView = rootView.findViewById(R.id.textWelcomePageTitle);

            welcomeHeroImageView.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), welcomePage.getBackgroundRes(), null));
            welcomeLogoImageView.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), welcomePage.getImageRes(), null));
            welcomePageTitleTextView.setText(getString(welcomePage.getTitleRes()));
            return rootView;
        }
    }

    /**
     * Holds three resource ids that are fixed at construction: background, image and title.
     */
    public static class WelcomePage {
        public final int backgroundRes;
        public final int imageRes;
        public final int titleRes;

        public WelcomePage(int backgroundRes, int imageRes, int titleRes) {
            this.backgroundRes = backgroundRes;
            this.imageRes = imageRes;
            this.titleRes = titleRes;
        }

        public int getBackgroundRes() {
            return backgroundRes;
        }

        public int getImageRes() {
            return imageRes;
        }

        public int getTitleRes() {
            return titleRes;
        }
    }
}
