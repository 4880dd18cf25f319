/*
 * ListView that displays a CoverAdapter as a grid and picks the column count from its measured
 * width and the device orientation. Each constructor injects its services, reads the spacing
 * attributes, adds the header rows (an optional entitlement banner, then a spacer) and subscribes
 * to the library model's changed signal. onMeasure() converts the width using xdpi / 160 and
 * passes a column count to the adapter. The signal handler watches "isSignedIn" changes and
 * toggles the banner when its shown state no longer matches the rules in
 * canShowEntitlementBanner().
 */
package pl.welnelix.gdynia.android.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.model.PropertyChange;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.utils.AssetUtils;
import pl.welnelix.gdynia.android.utils.DeviceUtils;

/**
 * A grid view that accepts a CoverAdapter as it's adapter.
 * This class exists to support setting the number of columns via
 * measurement.
 */
public class CoverGridView extends ListView
{

  // ___ Constructors ___

  public CoverGridView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

    MainApplication dpsApp = (MainApplication) context.getApplicationContext();
    // Injection must come first, because processAttributes() reads _settingsService and
    // _assetUtils, and the last step reads _libraryModel.
    dpsApp.getApplicationGraph().inject(this);

    // Saved before processAttributes(), which reads both.
    _context = context;
    _attrs = attrs;

    // Load in the attributes
    processAttributes();

    DisplayMetrics metrics = getResources().getDisplayMetrics();

    // xdpi is divided by the 160 dpi baseline; a 320 xdpi screen gives 2.0, so a 1080 px width
    // counts as 540.
    _dpiMultiplier = metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;

    // _changeHandler is set by its field initializer, which runs right after super(), so it is
    // never null here.
    _libraryModel.getChangedSignal().add(_changeHandler);
  }

  public CoverGridView(Context context, AttributeSet attrs)
  {
    // Same sequence as the three-argument constructor.
    super(context, attrs);
    MainApplication dpsApp = (MainApplication) context.getApplicationContext();
    dpsApp.getApplicationGraph().inject(this);

    _context = context;
    _attrs = attrs;

    processAttributes();

    DisplayMetrics metrics = getResources().getDisplayMetrics();

    _dpiMultiplier = metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;

    _libraryModel.getChangedSignal().add(_changeHandler);
  }

  // ___ Inherited Methods ___

  @Override
  public void setAdapter(ListAdapter adapter)
  {
    // Only set the adapter if it is a CoverAdapter

    if (adapter instanceof CoverAdapter)
    {
      ((CoverAdapter) adapter).setSpacing(_horizontalSpacing, _verticalSpacing);
      // The spacing is passed before the adapter is attached, so the first rows it creates use it;
      // any other adapter type is ignored and the current one is kept.
      super.setAdapter(adapter);

      _adapter = (CoverAdapter) adapter;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The superclass measure runs first, so getMeasuredWidth() is valid below.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Measurements are done in DP
    float measuredWidth = (float) getMeasuredWidth() / _dpiMultiplier;

    // Before a CoverAdapter is set, measuring only sizes the view.
    if (_adapter != null)
    {

      // Portrait example: 540 is at least 512 and below 1024, so 3 columns; in landscape the same
      // width gives 4.
      if (_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT)
      {
        if (measuredWidth < 300)
        {
          // setNumColumns() only refreshes when the count changes, so repeated measurements with
          // the same result cause no redraw.
          _adapter.setNumColumns(1);
        }
        else if (measuredWidth < 512)
        {
          _adapter.setNumColumns(2);
        }
        else if (measuredWidth < 1024)
        {
          _adapter.setNumColumns(3);
        }
        else
        {
          _adapter.setNumColumns(4);
        }
      }

      else
      {
        // Landscape thresholds are tighter and start at 2 columns, up to 6 on the widest views.
        if (measuredWidth < 400)
        {
          _adapter.setNumColumns(2);
        }
        else if (measuredWidth < 500)
        {
          _adapter.setNumColumns(3);
        }
        else if (measuredWidth < 700)
        {
          _adapter.setNumColumns(4);
        }
        else if (measuredWidth < 1024)
        {
          _adapter.setNumColumns(5);
        }
        else
        {
          _adapter.setNumColumns(6);
        }
      }

    }

  }

  // ___ Private Methods ___

  private void processAttributes()
  {
    // Kept as a Boolean; canShowEntitlementBanner() treats null like false.
    _bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
    // is asset banner available
    _bannerAvailable = _assetUtils.evaluateBannerAvailability();
    // Pull in attributes
    TypedArray a = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);

    // The spacing is read before addHeaders(), because the spacer row's height uses
    // _verticalSpacing; a missing attribute gives 0.
    _horizontalSpacing = a.getDimensionPixelOffset(R.styleable.CoverGridView_android_horizontalSpacing, 0);
    _verticalSpacing = a.getDimensionPixelOffset(R.styleable.CoverGridView_android_verticalSpacing, 0);

    addHeaders();

    // Recycled only after every attribute value has been read.
    a.recycle();
  }

  private void addHeaders()
  {
    // Adding the banner first puts it above the spacer in the header order.
    addEntitlementBanner();

    View spacingView = new View(getContext());
    // A plain header row as tall as the vertical spacing, so the first cover row is not flush with
    // the top.
    spacingView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _verticalSpacing));
    addHeaderView(spacingView);
  }

  private void addEntitlementBanner()
  {

    if (entitlementBannerConfigured())
    {
      LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated without a parent; the list attaches it as a header.
      View bannerView = layoutInflater.inflate(R.layout.entitlement_banner, null);

      _entitlementBanner = (EntitlementBannerView) bannerView.findViewById(R.id.entitlementBanner);

      // The banner starts hidden and is only made visible when the sign-in and auto-hide rules
      // allow it.
      _entitlementBanner.setVisibility(View.GONE);

      // Add the view
      addHeaderView(bannerView);

      if (canShowEntitlementBanner())
      {
        _entitlementBanner.setVisibility(View.VISIBLE);
      }

    }

  }

  private boolean canShowEntitlementBanner()
  {
    // Shown when configured and either signed out or auto-hide is off or unset; signed in with
    // auto-hide true means hidden.
    return entitlementBannerConfigured() && (!_libraryModel.isSignedIn() || _bannerAutoHide == null || !_bannerAutoHide);
  }

  private boolean entitlementBannerConfigured()
  {
    // asset banner is available and this is not the Adobe Content Viewer
    return (_bannerAvailable && !_settingsService.isAdobeContentViewer());
  }

  private boolean isShowingEntitlementBanner()
  {
    // Short-circuiting keeps _entitlementBanner from being read when no banner is configured,
    // since it is only created in that case.
    return entitlementBannerConfigured() && _entitlementBanner.getVisibility() != GONE;
  }

  // ___ Members ___

  private AttributeSet _attrs;

  /**
   * The context and attributes are kept for processAttributes().
   */
  private Context _context;

  /**
   * Null until a CoverAdapter is set; onMeasure() skips column selection until then.
   */
  private CoverAdapter _adapter;

  /**
   * Null unless a banner was configured when the view was built.
   */
  private EntitlementBannerView _entitlementBanner;

  /**
   * May be null, treated as not auto-hiding.
   */
  private Boolean _bannerAutoHide;

  // ___ Configuration ___

  private boolean _bannerAvailable = false;

  // ___ Display ___

  private float _dpiMultiplier;

  /**
   * The spacing is in pixels from the layout attributes, with 0 as the default.
   */
  private int _verticalSpacing = 0;

  private int _horizontalSpacing = 0;

  // ___ Injected Fields ___

  @Inject
  LibraryModel _libraryModel;

  @Inject
  SettingsService _settingsService;

  @Inject
  DeviceUtils _deviceUtils;

  @Inject
  AssetUtils _assetUtils;

  /**
   * Only changes named "isSignedIn" matter, and the banner is touched only when the desired and
   * current visibility differ.
   */
  private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
  {

    @Override
    public void onDispatch(List<PropertyChange<LibraryModel>> valueToDispatch)
    {
      for (final PropertyChange<LibraryModel> change : valueToDispatch)
      {
        if (change.getPropertyName().equals("isSignedIn"))
        {
          if (canShowEntitlementBanner() != isShowingEntitlementBanner())
          {
            // post() runs the toggle on the view's UI thread, and the runnable flips whatever
            // state is current when it runs.
            post(new Runnable()
            {

              public void run()
              {
                if (isShowingEntitlementBanner())
                {
                  _entitlementBanner.setVisibility(GONE);
                }
                else
                {
                  _entitlementBanner.setVisibility(View.VISIBLE);
                }
              }
            });

          }
        }
      }
    }
  };

}
