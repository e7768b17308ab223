/*
 * Shows a vertical list with one button for each subcategory of the StoreCategory passed in
 * through the arguments. Tapping a button sends that subcategory to the host activity's
 * showSubCategory. The adapter and the click listener share the same category.SubCategories list,
 * so the position the adapter reports always indexes the entry that was shown. Create the fragment
 * with newInstance, because onCreateView reads the category back from the arguments. The host must
 * be an ActivityPmHome.
 */
package pm.ui.drawer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.oblenex.StoreCategory;
import com.dorvavo.magclonerreader.datamodel.oblenex.StoreSubCategory;

import java.util.ArrayList;

import pm.ui.activities.ActivityPmHome;
import ui.adapters.listeners.CategoryClickListener;

public class CategoryFeaturedFragment extends Fragment
{
    private static final String KEY_CATEGORY = "category";

    private StoreCategory category;
    private Context context;
    private ActivityPmHome activity;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is any other activity. The stored
        // reference is what the click listener later uses to open a subcategory.
        this.activity = (ActivityPmHome) activity;
    }

    /**
     * The category is stored as a Parcelable in the arguments rather than a field, so a fragment
     * the system recreates still finds it in onCreateView.
     */
    public static CategoryFeaturedFragment newInstance(StoreCategory category)
    {
        CategoryFeaturedFragment fragment = new CategoryFeaturedFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The fragment framework needs a public no-argument constructor to re-instantiate the
     * fragment; state travels only through the arguments.
     */
    public CategoryFeaturedFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        category = getArguments().getParcelable(KEY_CATEGORY);
        context = getActivity();

        // The list view is built in code rather than inflated: full width, and a height that wraps
        // its rows.
        RecyclerView rv = new RecyclerView(getActivity());
        rv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(lm);

        // Declares that adapter changes do not alter the RecyclerView's own size, which lets it
        // skip relayout of itself when items change.
        rv.setHasFixedSize(true);
        rv.setAdapter(new SubCategoryAdapter(category.SubCategories, new CategoryClickListener()
        {
            @Override
            public void onItemClick(int p)
            {
                // p is the position captured in onBindViewHolder, so it indexes this same list.
                final StoreSubCategory cat = category.SubCategories.get(p);
                activity.showSubCategory(cat);
            }
        }));

        return rv;
    }

    private class SubCategoryAdapter extends RecyclerView.Adapter<CategoryFeaturedFragment.SubCategoryAdapter.SubCategoryViewHolder>
    {
        public ArrayList<StoreSubCategory> subCategories;
        public CategoryClickListener listener;

        public class SubCategoryViewHolder extends RecyclerView.ViewHolder
        {
            public Button button;

            public SubCategoryViewHolder(View v)
            {
                super(v);
                button = (Button) v.findViewById(R.id.categories_button);
            }
        }

        public SubCategoryAdapter(ArrayList<StoreSubCategory> subCategories, CategoryClickListener listener)
        {
            this.subCategories = subCategories;
            this.listener = listener;
        }

        @Override
        public SubCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pm_drawer_categories_list_item, viewGroup, false);
            return new SubCategoryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(SubCategoryViewHolder viewHolder, final int position)
        {
            // position is fixed when the row is bound and is passed back unchanged through the
            // listener on click.
            viewHolder.button.setText(subCategories.get(position).Name);
            viewHolder.button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    listener.onItemClick(position);
                }
            });
        }

        @Override
        public int getItemCount()
        {
            // An empty subcategory list yields no rows and no buttons.
            return subCategories.size();
        }
    }
}
