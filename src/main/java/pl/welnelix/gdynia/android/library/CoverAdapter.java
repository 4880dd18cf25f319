/*
 * List adapter that lays folios out as a grid by packing _numColumns folios into each list row,
 * drawn as a CoverGroup holding one CoverView per column. The folio list starts as the
 * constructor's list and is replaced whenever the view model's changed signal fires; the handler
 * reads the displayable folios and setFolioList() swaps them in on the UI thread. Filtering goes
 * through the same path, because the filter only asks the view model to recompute. The column
 * count comes from outside through setNumColumns() and drives getCount(), getItem() and getView().
 */
package pl.welnelix.gdynia.android.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.List;

import pl.welnelix.gdynia.android.library.model.LibraryViewModel;
import pl.welnelix.gdynia.android.library.preview.FolioPreviewProvider;
import pl.welnelix.gdynia.android.library.preview.PreviewLoadPriority;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.signal.Signal;

public class CoverAdapter extends BaseAdapter implements Filterable
{

  // ___ Constructors ___

  public CoverAdapter(final Activity activity, final LibraryViewModel libraryModel, FolioPreviewProvider previewProvider, List<Folio> initialList)
  {
    _previewProvider = previewProvider;
    _activity = activity;
    _folioList = initialList;
    _libraryViewModel = libraryModel;
    // The handler always reads the model's current displayable list rather than using the
    // dispatched value, which is Void.
    _changeHandler = new Signal.Handler<Void>()
    {

      @Override
      public void onDispatch(Void valueToDispatch)
      {
        setFolioList(libraryModel.getDisplayableFolios());
      }
    };

    libraryModel.getChangedSignal().add(_changeHandler);

    // One priority generator is shared by every CoverGroup this adapter creates.
    _loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
  }

  // ___ Public Methods ___

  public void setNumColumns(int numColumns)
  {
    // Non-positive counts are ignored, so getCount() never divides by zero, and an unchanged count
    // skips a needless redraw.
    if (numColumns > 0 && _numColumns != numColumns)
    {
      _numColumns = numColumns;

      notifyDataSetChanged();
    }
  }

  public void setSpacing(int horizontalSpacing, int verticalSpacing)
  {
    // No refresh is triggered, and getView() reuses a CoverGroup whenever its column count
    // matches, so new spacing only reaches groups created afterwards.
    _verticalSpacing = verticalSpacing;
    _horizontalSpacing = horizontalSpacing;
  }

  // ___ Inherited Methods ___

  @Override
  public int getCount()
  {

    // Rows equal ceil(folios / columns); for 7 folios in 3 columns that is ceil(2.33) = 3, and a
    // null list gives 0.
    return (int) (_folioList == null ? 0 : Math.ceil((double) _folioList.size() / (double) _numColumns));
  }

  @Override
  public int getViewTypeCount()
  {
    return 1;
  }

  @Override
  public Object getItem(int position)
  {
    if (_folioList == null)
    {
      return null;
    }

    // For row 2 with 3 columns and 7 folios, firstIndex is 6 and the end is min(9, 7) = 7, so the
    // returned list view holds one folio.
    int firstIndex = position * _numColumns;
    int lastPlusOneIndex = Math.min(firstIndex + _numColumns, _folioList.size());

    return _folioList.subList(firstIndex, lastPlusOneIndex);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(int position, View containerView, ViewGroup parent)
  {
    CoverGroup coverContainer;

    // A recycled view is reused only when it was built for the current column count; otherwise a
    // new group is made with the current spacing.
    if (((containerView instanceof CoverGroup)) && (((CoverGroup) containerView).getNumColumns() == _numColumns))
    {
      coverContainer = (CoverGroup) containerView;
    }
    else
    {
      coverContainer = new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing, _loadPriorityGenerator, _previewProvider);
    }

    for (int i = 0; i < _numColumns; i++)
    {
      int index = (position * _numColumns) + i;
      CoverView cover = coverContainer.getCoverView(i);

      // Cells past the end of the list are cleared; in the last of 3 rows over 7 folios, indices 7
      // and 8 get null.
      if (_folioList != null && index < _folioList.size())
      {
        cover.setFolio(_folioList.get((index)));
      }
      else
      {
        cover.setFolio(null);
      }

    }

    return coverContainer;
  }

  // ___ Private Methods ___

  private void setFolioList(final List<Folio> newList)
  {
    // The swap and notifyDataSetChanged() are posted to the UI thread, so the list and its redraw
    // change together on the thread that reads them.
    _activity.runOnUiThread(new Runnable()
    {

      public void run()
      {
        // A null list is ignored, and a list equal by elements to the current one causes no
        // refresh.
        if (newList != null && !newList.equals(_folioList))
        {
          _folioList = newList;

          notifyDataSetChanged();
        }
      }
    });
  }

  // ___ Members ___

  FolioPreviewProvider _previewProvider;

  private final Activity _activity;

  /**
   * Replaced whole, never modified in place; null makes the grid empty.
   */
  private List<Folio> _folioList = null;

  private LibraryViewModel _libraryViewModel;
  /**
   * Kept so the registered handler stays reachable from the adapter.
   */
  private final Signal.Handler<Void> _changeHandler;
  private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;

  // ___ Filtering ___

  @Override
  public Filter getFilter()
  {
    // Created once on first request and then reused.
    if (_coverFilter == null)
    {
      _coverFilter = new CoverFilter();
    }
    return _coverFilter;
  }

  /**
   * Null until getFilter() is first called.
   */
  private CoverFilter _coverFilter = null;

  private class CoverFilter extends Filter
  {
    @Override
    protected FilterResults performFiltering(CharSequence searchText)
    {
      // The search text is not used here; the view model recomputes its displayable folios itself.
      _libraryViewModel.updateDisplayableFolios();

      // Just return null since we will just modify the view model directly when
      // applying the filtering logic.
      // The view model and the list of folios will then be automatically updated
      // by creating a new list and calling setFolioList() from the _changeHandler
      // if needed
      return null;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results)
    {
      // Filtering and ordering logic is done by CoverFilter::performFiltering().
      // Since we return null there is nothing to publish here.
    }
  }

  // ___ Display ___

  private int _horizontalSpacing;
  private int _verticalSpacing;
  /**
   * Starts at 1, so counts are well defined before the grid's first measurement.
   */
  private int _numColumns = 1;
}
