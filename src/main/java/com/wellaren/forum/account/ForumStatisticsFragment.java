/*
 * Loads and shows statistics for one forum module as a list of label and value rows on a card.
 * onActivityCreated looks up the module from the fragment arguments, hides the card and the empty
 * view, and starts a LoadStatisticsTask. That task fetches the statistics through the account
 * store (loading the module config first if it is missing). Its onPostExecute turns each non-null
 * count into a row, builds a StatisticsCard, and puts it in the card view or shows the empty view
 * instead, then fades out the progress bar. The refresh menu item and an activity result with
 * request code 111 start new loads, and the theme's "DARK" setting picks between dark and light
 * layouts and colors.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.StatisticRow;
import com.wellaren.entity.forum.ForumModule;
import com.wellaren.entity.forum.ForumStatistics;
import com.wellaren.common.ColorUtil;
import com.wellaren.common.ErrorLogger;
import com.wellaren.manager.api.ApiResult;
import com.wellaren.util.AppAsyncTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.startup.news.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
    /**
     * Assigned in onCreate. The settings, resources and account store are read through it
     * everywhere else, so nothing here works before onCreate has run.
     */
    protected ApplicationContext applicationContext;
	
	/**
	 * Looked up in onActivityCreated; loadStatistics reads its config to decide whether the config
	 * must be loaded before the statistics.
	 */
	private ForumModule moduleEntity;
	
	private TextView emptyView;
	
	private CardViewNative statisticsCard;
	
	protected long moduleId;
	
	/**
	 * The most recently started load. The refresh handler checks its status so a second refresh
	 * does not overlap a running one.
	 */
	private LoadStatisticsTask loadTask;
  
	/**
	 * Card that renders the statistics rows. The caller must assign statistics before calling
	 * init(), because initChildren iterates over that list.
	 */
	public final class StatisticsCard extends CardWithList
	{
		/**
		 * Filled by onPostExecute with one row per non-null count, in a fixed order.
		 */
		List<StatisticRow> statistics;
		
		public final class StatisticsRowItem extends CardWithList.DefaultListObject {
			
			public String label;
			public String value;
			public int iconRes;

			public StatisticsRowItem(Card parentCard) {
				super(parentCard);
				//Set onClick listener
				setOnItemClickListener(new CardWithList.OnItemClickListener() {

					@Override
					public final void onItemClick(CardWithList.ListObject cardItem) {
						
						// The cast holds because initChildren creates only StatisticsRowItem
						// children. The toast shows the full value, which setupChildView may have
						// shortened.
						StatisticsRowItem item = (StatisticsRowItem) cardItem;
						
						Toast.makeText(applicationContext, item.value, Toast.LENGTH_LONG).show();
					}
				});
			}
			
		}
		
	    /**
	     * Header whose title text color follows the theme. Its icon is hidden when imageUrl is empty.
	     */
	    public final class HeaderCard extends CardHeader
	    {
	        /**
	         * An empty or null value makes setupInnerViewElements hide the icon view.
	         */
	        public String imageUrl;

	        /**
	         * Constructor with a custom inner layout
	         */
	        public HeaderCard(Context context) {
	            super(context, R.layout.forum_statistics_cardwithlist_header_info);
	        }

	        @Override
	        public void setupInnerViewElements(View view) {

	            // The header title and icon can only be set once the inflated header view exists.
	            if (view==null) return;

	            //Set icon
	            SimpleDraweeView im = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
	            if (im!=null) {
	            	if (TextUtils.isEmpty(imageUrl)) {
	            		im.setVisibility(View.GONE);
	            	}
	            	else {
			            try {
	                    	PipelineDraweeControllerBuilder controller = 
	                    			Fresco.newDraweeControllerBuilder().setImageRequest(
	                    					ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build());
	                    	controller.setAutoPlayAnimations(false);
	                    	
		                	// Passing the view's current controller lets Fresco reuse it instead
		                	// of building a fresh one on every setup.
		                	im.setController(controller.setOldController(im.getController()).build());
			            } catch (Exception e) {
			            	// A bad URI or a pipeline failure is only logged, so the title below
			            	// is still set.
			            	ErrorLogger.log(e);
			            }
	            	}
	            }
	            
	            //Set title
	            TextView viewTitle = (TextView) view.findViewById(R.id.card_header_title);
	            if (viewTitle!=null){
	        		viewTitle.setText(mTitle);	
	        		// Any theme value other than "DARK" gets the light title color.
	        		if (applicationContext.settings.theme.PrimaryBgColor.equals("DARK")) {
	        			viewTitle.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
	        		} 
	        		else {
	        			viewTitle.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
	        		}
	            }

	        }
	    }
		
		public StatisticsCard(Context context) {
			super(context);
		}

		@Override
		protected CardHeader initCardHeader() {
            //Add Header
			HeaderCard header = new HeaderCard(getContext());
            //Set the header title
			header.setTitle(ForumStatisticsFragment.this.getString(R.string.statistics));
            return header;
		}

		@Override
		protected void initCard() {
			// The card is drawn without a shadow.
			setShadow(false);			
		}

		private List<CardWithList.ListObject> cardItems;
		@Override
		protected List<CardWithList.ListObject> initChildren() {
            // Rebuilt from statistics on every init, so a new card never carries rows from an
            // earlier load.
            cardItems = new ArrayList<CardWithList.ListObject>();
            
            // statistics must be assigned before this runs. In onPostExecute it is set before
            // card.init() is called. Every row gets the same list icon.
            for (StatisticRow s:statistics) {
                StatisticsRowItem statsRowItem = new StatisticsRowItem(this);
                statsRowItem.label = s.label;
                statsRowItem.value = s.value;
                statsRowItem.iconRes = R.drawable.ic_view_list_grey600_18dp;
                cardItems.add(statsRowItem);
            }

            return cardItems;
		}
		
		@Override
		public int getChildLayoutId() {
			// Same theme rule as the header: "DARK" selects the dark row layout and anything else
			// the light one.
			if (applicationContext.settings.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			}
			else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}

		@Override
		public View setupChildView(CardWithList.ListObject cardItem, View view) {
			TextView label = (TextView) view.findViewById(R.id.row_label);
			TextView value = (TextView) view.findViewById(R.id.row_value);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            
			StatisticsRowItem statsRowItem = (StatisticsRowItem)cardItem;
			label.setText(statsRowItem.label);
			// A value longer than 20 characters is cut to its first 19 plus "...". For example, a
			// 25-character value shows as 22 characters, while a value of exactly 20 is shown
			// whole. The full text stays reachable through the row's click toast.
			if (statsRowItem.value.length() > 20) {
				value.setText(statsRowItem.value.substring(0, 19) + "...");
			}
			else {
				value.setText(statsRowItem.value);
			}
			icon.setImageResource(statsRowItem.iconRes);
			// Every row icon gets the same fixed tint with alpha 200 out of 255.
			icon.setColorFilter(Color.argb(200, 60, 178, 239));                               
            return view;

		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the refresh item never appears.
		setHasOptionsMenu(true);
		
		// Assumes the application object is an ApplicationContext, and the cast fails otherwise.
		applicationContext = (ApplicationContext)getActivity().getApplicationContext();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View result = null;
		
		// The root layout is picked by theme, and both variants must provide the progress, empty
		// and card views looked up later.
		if (applicationContext.settings.theme.PrimaryBgColor.equals("DARK"))
		{
			result = inflater.inflate(R.layout.forum_statistics_dark, null);
		}
		else
		{
			result = inflater.inflate(R.layout.forum_statistics_light, null);
		}
		
		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // The fragment must be created with arguments, because getArguments() is dereferenced
        // directly. If the ARG_MODULE_ID key is missing, the id reads as 0.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
		
		this.moduleEntity = applicationContext.accountStore.getModule(this.moduleId);

		// These views are looked up in the activity rather than the fragment view. Both stay
		// hidden until the first load finishes and onPostExecute decides which one to show.
		statisticsCard = (CardViewNative)getActivity().findViewById(R.id.card_statistics_stats);
		statisticsCard.setVisibility(View.GONE);
		
		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);
		
		loadTask = new LoadStatisticsTask();
        // Starts the first load. Later loads come only from refresh or onActivityResult.
        loadTask.execute();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);
		
		try
		{
			// The refresh icon is white or black, whichever contrasts with the action bar color. A
			// color string that fails to parse is only logged, and the item keeps its menu-defined
			// icon.
			MenuItem item = menu.findItem(R.id.menu_refresh);

			//set menu icon based on actionbar color
			if (ColorUtil.getContrastColor(Color.parseColor(applicationContext.settings.theme.ActionBarBgColor)) == Color.WHITE)
			{
				item.setIcon(R.drawable.ic_refresh_white_24dp);
			}
			else
			{
				item.setIcon(R.drawable.ic_refresh_black_24dp);
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			// A refresh pressed while a load is still running is ignored.
			if (loadTask == null || loadTask.status == AppAsyncTask.Status.FINISHED) {
				loadTask = new LoadStatisticsTask();
				loadTask.execute();
			}
		}
		// The refresh item is not reported as consumed here and falls through to the default
		// handling.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 111 reloads without checking whether a load is already running.
		if (requestCode == 111 ) { 
			loadTask = new LoadStatisticsTask();
			loadTask.execute();
		}
	}
	
	/**
	 * Runs loadStatistics and then updates the card, the empty view and the progress bar from the
	 * result.
	 */
	private class LoadStatisticsTask extends AppAsyncTask {
		@Override
		protected void onPostExecute(Object result) {
			ApiResult apiResult = (ApiResult) result;
			
        	// Once the fragment is detached, getString and the view updates below would fail, so
        	// the result is dropped.
        	if (!isAdded()) {
        		return;
        	}

        	// A result counts as usable only when it is non-null, flagged successful and carries
        	// data; anything else falls to the empty view.
        	if (apiResult != null && apiResult.success && apiResult.data != null)
        	{
            	// Uses the default locale's grouping, so for example 12345 may read "12,345".
            	DecimalFormat decimalFormat = new DecimalFormat();
            	
        		List<StatisticRow> statistics = new ArrayList<StatisticRow>();

        		// Each count is added only when present, so a response missing some fields yields
        		// fewer rows, always in this order.
        		if (((ForumStatistics)apiResult.data).totalThreads != null) {
        			StatisticRow row = new StatisticRow();
        			row.label = getString(R.string.total_threads);
        			row.value = decimalFormat.format(((ForumStatistics)apiResult.data).totalThreads);
        			statistics.add(row);
        		}        		
        		if (((ForumStatistics)apiResult.data).totalPosts != null) {
        			StatisticRow row = new StatisticRow();
        			row.label = getString(R.string.total_posts);
        			row.value = decimalFormat.format(((ForumStatistics)apiResult.data).totalPosts);
        			statistics.add(row);
        		}
        		if (((ForumStatistics)apiResult.data).totalMembers != null) {
        			StatisticRow row = new StatisticRow();
        			row.label = getString(R.string.total_members);
        			row.value = decimalFormat.format(((ForumStatistics)apiResult.data).totalMembers);
        			statistics.add(row);
        		}        		
        		if (((ForumStatistics)apiResult.data).activeMembers != null) {
        			StatisticRow row = new StatisticRow();
        			row.label = getString(R.string.active_members);
        			row.value = decimalFormat.format(((ForumStatistics)apiResult.data).activeMembers);
        			statistics.add(row);
        		}        		
        		if (((ForumStatistics)apiResult.data).totalOnline != null) {
        			StatisticRow row = new StatisticRow();
        			row.label = getString(R.string.total_online);
        			row.value = decimalFormat.format(((ForumStatistics)apiResult.data).totalOnline);
        			statistics.add(row);
        		}
        		if (((ForumStatistics)apiResult.data).guestOnline != null) {
        			StatisticRow row = new StatisticRow();
        			row.label = getString(R.string.guest_online);
        			row.value = decimalFormat.format(((ForumStatistics)apiResult.data).guestOnline);
        			statistics.add(row);
        		}
        		
        		// A successful response whose counts are all null still shows the empty view
        		// rather than an empty card.
        		if (statistics.size() > 0) {
        			StatisticsCard card = new StatisticsCard(applicationContext);
        			card.statistics = statistics;

        			// init() builds the header and children from statistics, so it has to come
        			// after the assignment above.
        			card.init();
        			
					// setCard is used only while the view holds no card. Later loads pass the new
					// card through replaceCard instead.
					if (statisticsCard.getCard() == null) {
						statisticsCard.setCard( card );
					}
					else {
						statisticsCard.replaceCard(card);
					}
					statisticsCard.setVisibility(View.VISIBLE);	
					emptyView.setVisibility(View.GONE);
        		}
        		else {
					statisticsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
        		}

        	}
        	else {
        		statisticsCard.setVisibility(View.GONE);
        		emptyView.setVisibility(View.VISIBLE);

        		// A toast appears only for a non-empty server message. A null result from
        		// loadStatistics shows just the empty view.
        		if (apiResult != null && apiResult.message != null && apiResult.message.length() > 0)
        		{
        			Toast.makeText(getActivity(), apiResult.message, Toast.LENGTH_LONG).show();
        		}        		
        	}
        	
        	try
        	{
	        	if (getView() != null)
	        	{
	            	ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
	        		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
	        		// The fade alone does not change visibility, so the listener sets the bar to
	        		// GONE when the animation ends; without it the bar would stay visible.
	        		animation.setAnimationListener(new ProgressHideListener(progress));
	        		progress.startAnimation(animation);
	        	}
        	}
        	catch (Exception ex)
        	{
        		ErrorLogger.log(ex);
        	}
		}

		@Override
		protected Object doInBackground() {
			// The value returned here is the object onPostExecute casts to ApiResult.
			return loadStatistics();
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPreExecute() {
			// If getView() is still null, the resulting exception is logged and the load continues
			// without a visible progress bar.
			try
			{
				((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
		}
	}
	
	/**
	 * Loads the module config first when it is absent, then requests the statistics. Any exception
	 * is logged and null is returned, which onPostExecute treats as a failed load.
	 */
	private ApiResult<ForumStatistics> loadStatistics() {
		ApiResult<ForumStatistics> result = null;
		try {
			if (moduleEntity.config == null) {
				applicationContext.accountStore.loadConfig(moduleId);
			}
			 result = applicationContext.accountStore.getStatistics(moduleId);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
		return result;
	}
	
	/**
	 * Hides the progress bar when its fade-out animation finishes.
	 */
	final class ProgressHideListener implements Animation.AnimationListener
	{
		private ProgressBar progressBar;
		
		public ProgressHideListener(ProgressBar progressBarRef)
		{
			progressBar = progressBarRef;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// Runs after the fade, so the bar disappears only once the animation is done.
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
		
	}
}
