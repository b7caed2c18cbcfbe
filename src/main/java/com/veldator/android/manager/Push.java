/*
 * Turns app events into system notifications for bumps, reactions, matches and match messages, and
 * removes them when the matching read event arrives. An event-bus subscriber calls the private
 * show overloads. These check the current screen and the user's push settings, cancel any earlier
 * notification for the same item, post through the public show, and record the returned
 * notification id in a per-kind SparseIntArray keyed by item id. The hide methods look an item up
 * in that map to cancel its notification. startup must run first, because it sets the context, the
 * notification manager and, on Android O and later, the channel every notification is posted to.
 */
package com.veldator.android.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.SparseIntArray;

import com.veldator.android.App;
import com.veldator.android.Emoji;
import com.veldator.android.R;
import com.veldator.android.event.bumps.BumpCreatedEvent;
import com.veldator.android.event.bumps.BumpReadEvent;
import com.veldator.android.event.bumps.BumpReadScEvent;
import com.veldator.android.event.matches.MatchReadEvent;
import com.veldator.android.event.matches.MatchReadScEvent;
import com.veldator.android.event.matches.MatchReceivedEvent;
import com.veldator.android.event.reactions.ReactionReadEvent;
import com.veldator.android.event.reactions.ReactionReadScEvent;
import com.veldator.android.event.reactions.ReactionReceivedEvent;
import com.veldator.android.model.Bump;
import com.veldator.android.model.Match;
import com.veldator.android.model.MatchMessage;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.UnReads;
import com.veldator.android.model.User;
import com.veldator.android.ui.main.MainContainerActivity;
import com.veldator.android.ui.main.pages.matches.MatchMessagesActivity;
import com.veldator.android.ui.main.pages.matches.ReactionsListActivity;
import com.veldator.android.ui.startup.StartupActivity;
import com.veldator.android.ui.user.UserActivity;

import java.util.concurrent.atomic.AtomicInteger;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Push extends App.Manager {
	/**
	 * Subscriber object registered with the app event bus in startup and unregistered in shutdown.
	 * Under ThreadMode.MAIN every handler runs on the main thread, which is where these handlers
	 * reach the SparseIntArray maps.
	 */
	private final Object receiver = new Object() {
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onUnReads (UnReads unReads) {
			// Keeps the launcher badge in step with the unread total even when no notification is
			// posted.
			badge(unReads.totalCount(), context);
		}
		
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onBump(BumpCreatedEvent e) {
			show(e.bump, e.user);
		}
		
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onBumpRead(BumpReadEvent e) {
			// A read event whose value is false leaves the notification in place. The Sc variant
			// below hides it unconditionally.
			if(e.value) { hideBump(e.bumpId); }
		}
		
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onBumpRead(BumpReadScEvent e) {
			hideBump(e.bumpId);
		}
		
		
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onReaction(ReactionReceivedEvent e) {
			show(e.reaction, e.user);
		}
		
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onReactionRead(ReactionReadEvent e) {
			if(e.value) { hideReaction(e.reactionId); }
		}
		
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onReactionRead(ReactionReadScEvent e) {
			hideReaction(e.reactionId);
		}
		
		
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onMatchReceived(MatchReceivedEvent e) {
			show(e.match);
		}
		
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onMatchMessage(MatchMessage m) {
			// Messages sent by the signed-in user never produce a notification.
			if(m.senderUserId != App.content.user().getId()) {
				show(m);
			}
		}
		
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onMatchRead(MatchReadEvent e) {
			if(e.value) { hideMatch(e.matchId); }
		}
		
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onMatchRead(MatchReadScEvent e) {
			hideMatch(e.matchId);
		}
	};
	
	/**
	 * Starts at 1 so that 0, which SparseIntArray.get returns for a missing key, can mean "no
	 * notification" in the hide methods.
	 */
	private final AtomicInteger ids = new AtomicInteger(1);
	private Context context;
	private NotificationManagerCompat mgr;
	private String channelId;
	
	/**
	 * Null until screen() is first called, so nothing is suppressed before then.
	 */
	private Screen screen;
	private int screenDetailId;
	
	private final SparseIntArray bumpsIds = new SparseIntArray();
	private final SparseIntArray reactionIds = new SparseIntArray();
	private final SparseIntArray matchIds = new SparseIntArray();
	
	/**
	 * Registration comes first so the receiver is subscribed as soon as the manager starts. The
	 * channel must exist on Android O and later before notify can show anything; below O,
	 * channelId stays null.
	 */
	@Override protected void startup(Context context) {
		App.event.register(receiver);
		this.context = context;
		this.mgr = NotificationManagerCompat.from(context);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			this.channelId = "main";
			NotificationChannel nc = new NotificationChannel(
				this.channelId, context.getString(R.string.push_general_channel), NotificationManager.IMPORTANCE_HIGH
			);
			((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(nc);
		}
	}
	
	@Override protected void shutdown(Context context) {
		App.event.unregister(receiver);
		this.reactionIds.clear();
		this.mgr.cancelAll();
		this.context = null;
		this.mgr = null;
	}
	
	
	public enum Screen { BUMPS, REACTIONS, MATCHES, MATCH_MESSAGES }
	
	/**
	 * Records which screen is open so that notifications for content already on screen are
	 * skipped. This form resets the detail id to 0.
	 */
	public void screen(Screen screen) {
		screen(screen, 0);
	}
	
	public void screen(Screen screen, int detailId) {
		this.screen = screen;
		this.screenDetailId = detailId;
	}
	
	
	private void show(Bump bump, User user) {
		// Cancelling any earlier notification for the same bump first means each bump has at most
		// one live notification.
		if(screen == Screen.BUMPS || !App.content.settings().pushBump) return;
		hideBump(bump.getId());
		
		CharSequence cs;
		// Text depends on the count. For example, count 1 uses push_bump_body, count 3 uses
		// push_bump_body1, and count 7 uses push_bump_body2, which also shows the number.
		if(bump.count == 1)
			cs = Emoji.e(R.string.push_bump_body, user.firstName, "🗺");
		else if(bump.count < 5)
			cs = Emoji.e(R.string.push_bump_body1, user.firstName, "🗺");
		else
			cs = Emoji.e(R.string.push_bump_body2, bump.count, user.firstName, "🗺");
		
		// The bump id is the PendingIntent request code, which keeps the intents of different
		// bumps apart.
		int id = show(
			Emoji.e(R.string.push_bump_title, "👊"),
			cs, "bump", PendingIntent.getActivity(context, bump.getId(), MainContainerActivity.intent(context, 1, bump.userId), 0)
		);
		bumpsIds.put(bump.getId(), id);
	}
	
	private void hideBump(int bumpId) {
		int id = bumpsIds.get(bumpId);
		if(id != 0) {
			bumpsIds.delete(bumpId);
			mgr.cancel(id);
		}
	}
	
	
	private void show(Reaction reaction, User user) {
		// Only smash reactions consult the pushLike setting. Other types are shown whenever the
		// reactions screen is not open.
		if(screen == Screen.REACTIONS) return;
		hideReaction(reaction.getId());
		int id;
		
		if(reaction.type == Reaction.Type.smash) {
			if(!App.content.settings().pushLike) return;
			// With no user, the body hides the sender, and the tap leads to the reactions list.
			// With a user, the tap opens that user's profile on top of the main activity.
			if(user == null) {
				id = show(
					Emoji.e(R.string.push_smash_title, "👋"),
					Emoji.e(R.string.push_smash_invisible_body, "🔮"),
					"smash",
					TaskStackBuilder.create(context).addParentStack(MainContainerActivity.class)
						.addNextIntent(MainContainerActivity.intent(context, 3, 0))
						.addNextIntent(ReactionsListActivity.intent(context))
						.getPendingIntent(reaction.getId(), 0)
				);
			} else {
				String action = context.getString(user.gender.actionSmash);
				id = show(
					Emoji.e(R.string.push_smash_title, "👋"),
					Emoji.e(R.string.push_smash_visible_body, user.firstName, action, "🔮"),
					"smash",
					TaskStackBuilder.create(context).addParentStack(MainContainerActivity.class)
						.addNextIntent(MainContainerActivity.intent(context, 2, 0))
						.addNextIntent(UserActivity.intent(context, reaction.userId, Reaction.Source.answer))
						.getPendingIntent(reaction.getId(), 0)
				);
			}
		}
		else {
			// This branch dereferences user, so a non-smash reaction needs a non-null user.
			String to = context.getString(user.gender.to);
			id = show(
				Emoji.e(R.string.push_super_smash_title, "⭐"),
				Emoji.e(R.string.push_super_smash_body, user.firstName, to, user.gender.winEmoji),
				"super_smash",
				TaskStackBuilder.create(context).addParentStack(MainContainerActivity.class)
					.addNextIntent(MainContainerActivity.intent(context, 2, 0))
					.addNextIntent(UserActivity.intent(context, reaction.userId, Reaction.Source.answer))
					.getPendingIntent(reaction.getId(), 0)
			);
		}
		
		reactionIds.put(reaction.getId(), id);
	}
	
	private void hideReaction(int reactionId) {
		int id = reactionIds.get(reactionId);
		if(id != 0) {
			reactionIds.delete(reactionId);
			mgr.cancel(id);
		}
	}
	
	
	private void show(Match match) {
		// A new match and its messages share one slot in matchIds, keyed by match id. Whichever is
		// posted later replaces the other.
		if(screen == Screen.MATCHES || !App.content.settings().pushMessage) return;
		hideMatch(match.getId());
		
		int id = show(
			Emoji.e(R.string.push_match_new_title, "🔥"),
			Emoji.e(R.string.push_match_new_body, "🎉"),
			"match_new",
			TaskStackBuilder.create(context).addParentStack(MainContainerActivity.class)
				.addNextIntent(MainContainerActivity.intent(context, 1, 0))
				.addNextIntent(MatchMessagesActivity.intent(context, match.getId()))
				.getPendingIntent(match.getId(), 0)
		);
		matchIds.put(match.getId(), id);
	}
	
	private void show(MatchMessage m) {
		// Only the open conversation is suppressed. For example, after screen(MATCH_MESSAGES, 7),
		// messages for match 7 are skipped while those for match 8 still notify.
		if((screen == Screen.MATCH_MESSAGES && screenDetailId == m.matchId) || !App.content.settings().pushMessage) return;
		hideMatch(m.matchId);
		
		int id = show(
			Emoji.e(R.string.push_message_new_title, "💬"),
			Emoji.e(R.string.push_message_new_body),
			"message_new",
			TaskStackBuilder.create(context).addParentStack(MainContainerActivity.class)
				.addNextIntent(MainContainerActivity.intent(context, 1, 0))
				.addNextIntent(MatchMessagesActivity.intent(context, m.matchId))
				.getPendingIntent(m.matchId, 0)
		);
		matchIds.put(m.matchId, id);
	}
	
	private void hideMatch(int matchId) {
		int id = matchIds.get(matchId);
		if(id != 0) {
			matchIds.delete(matchId);
			mgr.cancel(id);
		}
	}
	
	
	/**
	 * Posts one notification and returns its new id, which callers store to cancel it later. The
	 * unread total is read once and used both as the notification number and as the badge count.
	 */
	public int show(CharSequence title, CharSequence message, String category, PendingIntent pi) {
		int unReads = App.content.unreads().totalCount();
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
			.setCategory(category)
			.setAutoCancel(false)
			.setContentTitle(title)
			.setContentText(message)
			.setContentIntent(StartupActivity.pi(context))
			.setSmallIcon(R.drawable.app_common_smiley)
			.setNumber(unReads)
			.setContentIntent(pi);
		// PRIORITY_MAX is applied only on Android N and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			builder.setPriority(NotificationCompat.PRIORITY_MAX);
		}
		int id = ids.getAndIncrement();
		mgr.notify(id, builder.build());
		badge(unReads, context);
		return id;
	}
	
	/**
	 * Clears the badge before applying the new number.
	 */
	private static void badge(int number, Context context) {
		ShortcutBadger.removeCount(context);
		ShortcutBadger.applyCount(context, number);
	}
	
}
