/*
 * Shows a featured cover with a title, an optional synopsis and a colour taken from the cover.
 * Each bind method fills the texts and click action, then loadCover fetches the bitmap
 * asynchronously; when it arrives a Palette is generated, again asynchronously, and applyColors
 * finally shows the image and tints the background and a left-to-right gradient. The issue field
 * remembers the issue last bound so that repeat issue binds skip all work; magazine binds clear
 * it, so the next issue bind always refreshes.
 */
package pm.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.graphics.Palette;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.StoreCategory;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;

import pm.callbacks.HomeCallback;

public class PMFeaturedBanner extends FrameLayout {

  private View gradientView;
  private ImageViewCropTop coverImage;
  private TextView titleView;
  private TextView synopsisView;
  private FrameLayout rootLayout;

  private Bitmap coverBitmap;
  private Palette palette;

  private Issue issue;

  public PMFeaturedBanner(Context context) {
    super(context);
    initViews();
  }

  public PMFeaturedBanner(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public PMFeaturedBanner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initViews();
  }

  private void initViews() {

    LayoutInflater.from(getContext()).inflate(R.layout.pm_featured_banner, this, true);
    gradientView = findViewById(R.id.pm_featured_banner_gradient);
    coverImage = (ImageViewCropTop) findViewById(R.id.pm_featured_banner_image);
    titleView = (TextView) findViewById(R.id.pm_featured_banner_text_title);
    synopsisView = (TextView) findViewById(R.id.pm_featured_banner_text_synopsis);
    rootLayout = (FrameLayout) findViewById(R.id.pm_featured_banner_root);

  }

  public void bindMagazineTitle(final Magazine magazine, final String title) {

    issue = null;
    loadCover(magazine.getLowCoverUrl());
    titleView.setText(title);
    // Clicks are switched off here; a later setOnClickListener in another bind makes the root
    // clickable again.
    rootLayout.setClickable(false);
  }

  public void bindMagazine(final Magazine magazine, final HomeCallback callback) {

    issue = null;
    titleView.setText(magazine.getName());
    synopsisView.setText(magazine.TitleSynopsis);
    synopsisView.setVisibility(View.VISIBLE);
    loadCover(magazine.getLowCoverUrl());
    rootLayout.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        callback.onMagazineCoverClick(magazine, null, false);
      }
    });

  }

  public void bindIssue(final Issue issueMagazine, final HomeCallback callback) {

    // Reference comparison: binding the very same Issue object again changes nothing, while an
    // equal but distinct object is fully rebound.
    if(issue != issueMagazine) {
      issue = issueMagazine;

      titleView.setText(issueMagazine.TitleName);
      synopsisView.setText(issueMagazine.TitleSynopsis);
      synopsisView.setVisibility(View.VISIBLE);
      loadCover(issueMagazine.getLowCoverUrl());
      rootLayout.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) {

          callback.onMagazineCoverClick(new Magazine(issueMagazine), null, false);
        }
      });
    }

  }

  public void bindIssueWithCategory(final Issue issueMagazine, final HomeCallback callback, final StoreCategory cat) {

    if(issue != issueMagazine) {
      issue = issueMagazine;

      titleView.setText(cat.Name);
      synopsisView.setText("");
      // The synopsis is set to GONE here; the magazine and issue binds show it again.
      synopsisView.setVisibility(View.GONE);
      loadCover(issueMagazine.getLowCoverUrl());
      rootLayout.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) {

          callback.onCategorySelected(cat);
        }
      });
    }

  }

  private void loadCover(String imageUrl) {
    ImageLoader.getInstance(getContext(), 1, false)
      .load(imageUrl, new ImageLoader.LoadCallback() {
        @Override public void onLoaded(Bitmap bitmap) {
          // A null bitmap is ignored, leaving the previous cover and colours in place.
          if(bitmap != null) {
            coverBitmap = bitmap;
            applyPalette();
          }
        }
      });
  }

  private void applyPalette() {
    // Reads coverBitmap at call time, which is the bitmap just stored by loadCover's callback.
    Palette.generateAsync(coverBitmap, new Palette.PaletteAsyncListener() {
      @Override public void onGenerated(Palette palette) {
        PMFeaturedBanner.this.palette = palette;
        PMFeaturedBanner.this.applyColors();
      }
    });
  }

  private void applyColors() {
    // The image is shown only after the palette is ready, so cover and colours appear together.
    coverImage.setImageBitmap(coverBitmap);
    coverImage.invalidate();


    Palette.Swatch vibSwatch = palette.getDarkVibrantSwatch();

    // Without a dark vibrant swatch, the background and gradient keep whatever an earlier bind
    // set.
    if(vibSwatch != null) {
      int transparentColor = withAlpha(vibSwatch.getRgb(), 0);
      // The gradient runs from the swatch colour on the left to the same colour fully transparent
      // on the right.
      GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { vibSwatch.getRgb(), transparentColor });
      rootLayout.setBackgroundColor(vibSwatch.getRgb());
      gradientView.setBackgroundDrawable(gd);
    }
  }

  /**
   * Keeps the low 24 RGB bits and puts alpha in the top byte. Example: 0x80123456 with alpha 0
   * gives 0x00123456. alpha is expected in 0..255; higher bits are shifted out of the int.
   */
  static int withAlpha(int color, int alpha) {
    return (alpha << 24) | (color & 0x00ffffff);
  }

  public void setPlaceholder(String name) {
    try {
      // Clears the cover and gradient, but the root background colour set by applyColors is left
      // as it was; any exception is only printed.
      coverImage.setImageBitmap(null);
      gradientView.setBackgroundDrawable(null);
      titleView.setText(name);
      synopsisView.setText("");
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
}
