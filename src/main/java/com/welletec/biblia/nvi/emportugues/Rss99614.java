/*
 * Configures the base RSS list activity through overrides: the feed URL and title come from string
 * resources, items are bound by RssAdapter with a fixed row layout, drawable and date display, and
 * the grid takes its column and span limits from the layout getters. onCreate connects the swipe
 * container to a manual refresh, and startRefreshing and stopRefreshing toggle its indicator,
 * doing nothing when the layout has no such view. Tapping an item opens RSSClassicContentActivity,
 * and the parent intent points back at this same class.
 */
package com.welletec.biblia.nvi.emportugues;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

/**
 * An activity that displays an RSS feed.
 */
public class Rss99614 extends RSSActivityBase {

    /**
     * Shared item binding helper, created on first use.
     */
    private static RssItemBindingUtils itemBindingUtils;
    
    /**
     * A helper object that determines whether or
     * not this activity's parent activity
     * can be reached.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker
    	= new AndromoActivity.ParentChecker();

	/**
	 * Shows the refresh indicator and supports
	 * swipe down to refresh.
	 */
	private SwipeRefreshLayout swipeRefresh;

	/**
	 * Whether or not to display the item date.
	 */
	private boolean showDate = true;

	int feedType = RSSActivityBase.FeedType.DEFAULT;

	@Override
	public final int getThemeResId() {
		return feedType;
	}

	/**
     * Specifies the source of this Activity's RSS feed.
     */
	@Override
	protected final String getFeedUrl() {
		return this.getString(R.string.Rss99614_rss_feed_url);
	}

	@Override
	protected final boolean isShowDate() {
		return this.showDate;
	}

	@Override
    protected RecyclerView.Adapter createAdapter() {
		// The activity is passed for three of the adapter's parameters, and the date flag comes
		// from isShowDate, so showDate must be set before the adapter is created to take effect.
		return new RssAdapter(this, this,
				this, R.layout.list_title_desc_date_01,
    			false, this.isShowDate(), 
    			R.drawable.ic_rss_feed_black_48dp,
    			"16:9");
	}
	
    /**
     * @return The RSS feed name
     */
    @Override
    protected final String getFeedName() {
        return "RSS";
    }

    /**
     * @return The Activity title
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Rss99614_activity_title);
    }

	@Override
	protected final void stopRefreshing() {
		// The null check covers layouts without the swipe container and calls made before onCreate
		// has looked it up; startRefreshing below uses the same guard.
		if (this.swipeRefresh != null) {
			this.swipeRefresh.setRefreshing(false);
		}
	}

	@Override
	protected final void startRefreshing() {
		if (this.swipeRefresh != null) {
			this.swipeRefresh.setRefreshing(true);
		}
	}

	@Override
	protected float getDecorationSize() {
		return 4F;
	}

	/**
	 * Item decoration settings.
	 */
	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created on first call and kept in a static field, so every instance of this activity in
        // the process shares one helper.
        if (itemBindingUtils == null) {
            itemBindingUtils = new RssItemBindingUtils();
        }
        return itemBindingUtils;
    }

    /**
     * Layout settings.
     */
    @Override
    protected int getLayoutColumns() {
    	return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180F;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names are read from the array resource on each call, not cached.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final Class<?> getContentActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent createParentIntent() {
        return IntentHelper.createIntent(this,
    			Rss99614.class);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static checker shared by all instances, with "material" as the key it checks.
        return reachabilityChecker.isReachable(this,
        		"material");
    }

    /**
     * Specifies the theme resource of this activity.
     *
     * @return The theme resource.
     */
    @Override
    protected final int getThemeResIdPlaceholder() {
        return R.style.ActivityTheme_Rss99614;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss99614_activity_title);

        // The swipe listener calls refresh with true, marking the refresh as one the user started
        // by swiping.
        swipeRefresh = (SwipeRefreshLayout)
				this.findViewById(R.id.swipe_container);
        if (swipeRefresh != null) {
			swipeRefresh.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public final void onRefresh() {
						final boolean manual = true;
						Rss99614.this.refresh(manual);
					}
				}
			);
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(
                R.menu.rss_list_options_menu, menu);
        // The RSS menu is inflated first, then the base class may add its own items and decides
        // whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_main);
	}
}
