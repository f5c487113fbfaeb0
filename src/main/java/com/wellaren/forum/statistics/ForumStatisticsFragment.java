/*
 * Loads one forum module's statistics in the background and shows them as labelled rows on a card,
 * or shows an empty view when nothing usable comes back. Once the fragment's view exists,
 * onActivityCreated reads the module id, hides the card and the empty view, and starts a
 * LoadStatisticsTask. That task shows the progress bar and calls loadStatistics, which opens a
 * session if needed and fetches the data. It then turns each non-null count into a StatisticsItem
 * for a new StatisticsCard and fades the progress bar out. The refresh menu item and an activity
 * result with request code 111 both start a fresh load.
 */
package com.wellaren.forum.statistics;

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
import com.wellaren.model.forum.Account;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.model.StatisticsItem;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.wellaren.service.ForumService;
import com.wellaren.task.BackgroundTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.x.fixed.matches.c.R;

import it.gmariotti.cardslib.library.prototypes.a_2;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {

    /**
     * Set in onCreate by casting the application context, so the app's Application must be an
     * ApplicationContext or onCreate throws ClassCastException; config, forumManager and resources
     * are all read through it.
     */
    protected ApplicationContext appContext;
    /**
     * Read from the fragment arguments; Bundle.getLong returns 0 when the key is missing, and
     * getArguments() must not be null.
     */
    protected long moduleId;
    /**
     * Looked up once per onActivityCreated; loadStatistics reads its session field to decide
     * whether a session must be opened first.
     */
    private Account forumModule;

    private CardViewNative statisticsCard;
    private TextView emptyView;

    /**
     * Holds the latest load; the refresh handler reads its state to avoid starting a second load
     * while one is running.
     */
    private LoadStatisticsTask statisticsTask;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is never called and the refresh item is
		// not added.
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // Only the exact string "DARK" selects the dark layout; any other value, including "dark",
        // selects the light one.
        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
            view = inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            view = inflater.inflate(R.layout.forum_statistics_light, null);
        }
		return view;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Get moduleId from arguments
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		forumModule = appContext.forumManager.getModule(moduleId);

		// Looked up through the activity rather than the fragment view, so this needs the
		// fragment's layout already attached to the activity hierarchy, which is true by
		// onActivityCreated.
		statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
		// Both the card and the empty view start hidden, so only the progress bar is visible until
		// the first result arrives.
		statisticsCard.setVisibility(View.GONE);
        
		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

        statisticsTask = new LoadStatisticsTask();
        statisticsTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            // Chooses the icon that contrasts with the action bar: a white contrast colour means a
            // dark bar, so the white icon is used; an unparseable colour string makes parseColor
            // throw, which is logged and leaves the menu's own icon.
            if (ColorUtils.getContrastColor(Color.parseColor(appContext.configManager.config.ActionBarBgColor)) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
            } else {
                refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Taps while a load is still running are ignored; a new task is created only when
                // none exists or the last one reached FINISHED.
                if (this.statisticsTask == null || this.statisticsTask.state == BackgroundTask.TaskState.FINISHED) {
                    statisticsTask = new LoadStatisticsTask();
                    statisticsTask.execute();
                }
                break;            
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    	// Request code 111 reloads regardless of resultCode, and unlike refresh it does not check
    	// whether a load is already running.
    	if (requestCode == 111) {
            statisticsTask = new LoadStatisticsTask();
            statisticsTask.execute();
        }
    }


    /**
     * Connects the load to the UI: onPreExecute shows the progress bar, doInBackground returns
     * loadStatistics's result, and onPostExecute casts that Object back and renders it.
     */
    private final class LoadStatisticsTask extends BackgroundTask {
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground() {
			return loadStatistics();
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			ForumService.ForumServiceResult<ForumStatistics> serviceResult = (ForumService.ForumServiceResult<ForumStatistics>) result;
            // The result can arrive after the fragment is detached; getString and the views would
            // then fail, so rendering stops here.
            if (!isAdded()) return;
			if (serviceResult != null && serviceResult.success && serviceResult.data != null) {
                // Default-locale DecimalFormat groups digits, so a count of 1234567 appears as
                // "1,234,567" under an English locale.
                DecimalFormat formatter = new DecimalFormat(); // format number
                
                // Each non-null count adds one row, always in the order threads, posts, members,
                // active, online, guests, so a result yields between zero and six rows.
                List<StatisticsItem> statisticsItems = new ArrayList<StatisticsItem>();
                if (serviceResult.data.totalThreads != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.label = getString(R.string.total_threads);
                    item.value = formatter.format(serviceResult.data.totalThreads);
                    statisticsItems.add(item);
                }
                if (serviceResult.data.totalPosts != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.label = getString(R.string.total_posts);
                    item.value = formatter.format(serviceResult.data.totalPosts);
                    statisticsItems.add(item);
                }
                if (serviceResult.data.totalMembers != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.label = getString(R.string.total_members);
                    item.value = formatter.format(serviceResult.data.totalMembers);
                    statisticsItems.add(item);
                }
                if (serviceResult.data.activeMembers != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.label = getString(R.string.active_members);
                    item.value = formatter.format(serviceResult.data.activeMembers);
                    statisticsItems.add(item);
                }
                if (serviceResult.data.totalOnline != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.label = getString(R.string.total_online);
                    item.value = formatter.format(serviceResult.data.totalOnline);
                    statisticsItems.add(item);
                }
                if (serviceResult.data.guestOnline != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.label = getString(R.string.guest_online);
                    item.value = formatter.format(serviceResult.data.guestOnline);
                    statisticsItems.add(item);
                }
                
                // A successful response whose six counts are all null still ends in the empty
                // view.
                if (statisticsItems.size() > 0) {
                    // Setup statistics card
                    StatisticsCard statsCard = new StatisticsCard(appContext);
                    statsCard.statisticsItems = statisticsItems;
                    statsCard.w();
                    if (statisticsCard.getCard() == null) statisticsCard.setCard(statsCard);
                    else statisticsCard.a(statsCard);
                    statisticsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
			} else {
				// Empty
                statisticsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
				if (serviceResult != null && serviceResult.message != null && serviceResult.message.length() > 0) {
					Toast.makeText(getActivity(), serviceResult.message, Toast.LENGTH_LONG).show();
				}
			}

            // Runs after both branches so the spinner always fades; getView() is checked because
            // the view may already be destroyed, and any lookup or animation error is only logged.
            try {
                if (getView() != null) {
                    ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress); 
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast); 
                    
                    // The listener hides the bar once the fade ends, since a plain view animation
                    // does not keep its final faded state.
                    anim.setAnimationListener(new ProgressHideListener(progressBar));
                    progressBar.startAnimation(anim);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }   
		}
		@Override
		protected final void onPreExecute() {
			try {
			    // If the view does not exist yet, getView() is null and the resulting exception is
			    // logged, so the spinner is simply not shown.
			    ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress); 
				progressBar.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}
    
    /**
     * Inner class so it can use the fragment's appContext and getString; statisticsItems must be
     * set before c() runs, because c() iterates it directly.
     */
    public final class StatisticsCard extends a_2 {

        List<StatisticsItem> statisticsItems;
        private List<c_2> rowItems;
        
        public final class StatisticsHeaderCard extends it.gmariotti.cardslib.library.a.i {
            /**
             * A null or empty value hides the header icon instead of loading an image.
             */
            public String iconUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void a(View view) {
                if (view == null) return;
                SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (icon != null) {
                    if (TextUtils.isEmpty(iconUrl)) {
                        icon.setVisibility(View.GONE);
                    } else {
                        try {
                            // Reuses the view's old controller and keeps animations from
                            // auto-playing; a bad URI or pipeline error is logged and the icon is
                            // left as it was.
                            icon.setController(Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build()).setAutoPlayAnimations(false)
                                    .setOldController(icon.getController()).build());
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                }
                TextView title = (TextView) view.findViewById(R.id.card_header_title);
                if (title != null) {
                    // The text comes from A, which the card's a() sets to the "statistics" string
                    // before returning this header.
                    title.setText(A);
                    // Uses the same "DARK" test as the fragment layouts so the title colour
                    // matches the chosen theme.
                    if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }
        
        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        protected final it.gmariotti.cardslib.library.a.i a() {
            StatisticsHeaderCard headerCard = new StatisticsHeaderCard(v);
            headerCard.A = getString(R.string.statistics);
            return headerCard;
        }

        @Override
        protected final void b() {
           a(false);
        }

        @Override
        protected final List<c_2> c() {
            // Rebuilt on each call, with one row per StatisticsItem in list order and the same
            // list icon on every row.
            rowItems = new ArrayList<c_2>();
            for (StatisticsItem item : statisticsItems) {
                StatisticsRow row = new StatisticsRow(this);
                row.label = item.label;
                row.value = item.value;
                row.iconRes = R.drawable.ic_view_list_grey600_18dp;
                rowItems.add(row);
            }
            return rowItems;
        }

        @Override
        public final int d() {
            // Row layout follows the theme with the same "DARK" comparison used for the fragment
            // layout.
            return appContext.configManager.config.PrimaryBgColor.equals("DARK") ?
                R.layout.forum_statistics_cardwithlist_item_dark :
                R.layout.forum_statistics_cardwithlist_item_light;
        }
        
        @Override
        public final View a(c_2 row, View view) {
            TextView rowLabel = (TextView) view.findViewById(R.id.row_label);
            TextView rowValue = (TextView) view.findViewById(R.id.row_value);
            ImageView rowIcon = (ImageView) view.findViewById(R.id.icon);
            
            StatisticsRow statisticsRow = (StatisticsRow)row;
            rowLabel.setText(statisticsRow.label);
            // Values over 20 characters show only their first 19 plus "...", so a 25-character
            // value displays as 22 characters; a value of exactly 20 is shown whole.
            if (statisticsRow.value.length() > 20) {
                rowValue.setText(statisticsRow.value.substring(0, 19) + "...");
            } else {
                rowValue.setText(statisticsRow.value);
            }
            rowIcon.setImageResource(statisticsRow.iconRes);
            // Tints the row icon with a partly transparent blue (alpha 200 of 255).
            rowIcon.setColorFilter(Color.argb(200, 60, 178, 239));
            return view;
        }
        
        public final class StatisticsRow extends a_3 {

            public String label;
            public String value;
            public int iconRes;
            
            public StatisticsRow(it.gmariotti.cardslib.library.a.b_2 parentCard) {
              super(parentCard);
              // The anonymous d_2 shows the row's full value in a long toast, which is the only
              // place a truncated value can be read in full.
              a(new d_2() {
                  @Override
                  public void a(c_2 rowItem) {
                      StatisticsRow row = (StatisticsRow) rowItem;
                      // Uses the application context, so the toast does not depend on the activity
                      // still being present.
                      Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
                  }
              });
            }
        }        
    }
    
    /**
     * Called from the task's doInBackground; any exception, including a null forumModule or a
     * failed session start, is logged and yields null, which onPostExecute treats as the empty
     * case.
     */
    private final ForumService.ForumServiceResult<ForumStatistics> loadStatistics() {
        ForumService.ForumServiceResult<ForumStatistics> result = null;
        try {
            // Open a session for the module first if it has none
            if (forumModule.session == null) {
                // The statistics request is made only after this call, so a module with no session
                // gets one first.
                appContext.forumManager.initSession(moduleId);
            }
            
            result = appContext.forumManager.getStatistics(moduleId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return result;
    }

    /**
     * Attached to the fade-out animation so the progress bar becomes GONE only once it has faded,
     * rather than vanishing abruptly or reappearing after the animation.
     */
    final class ProgressHideListener implements Animation.AnimationListener { 
        
        private ProgressBar progressBar;
        
        public ProgressHideListener(ProgressBar progressBar) { 
                this.progressBar = progressBar; 
        } 

        @Override 
        public void onAnimationStart(Animation animation) { 
        } 

        @Override 
        public void onAnimationRepeat(Animation animation) { 
        } 

        @Override 
        public void onAnimationEnd(Animation animation) { 
            progressBar.setVisibility(View.GONE);
        } 
    } 
}
