/*
 * Lists Facebook friends on an invite screen and filters them live by the text typed into a search
 * field. A FacebookManager created in onCreateView hands the friend list to the adapter through
 * its callback. The adapter keeps the full list together with a filtered view and redraws whenever
 * either one changes. Each row shows the friend's name, joined with a linked second person's name
 * when one exists. Avatars are loaded through Picasso targets that are cancelled before a row is
 * reused.
 */
package com.mivefen.juliet.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.external.FacebookFriend;
import com.mivefen.juliet.external.FacebookManager;

import java.util.ArrayList;
import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class InviteFriendsFragment extends BaseFragment {
	public static final String ARGUMENT_ITEM_ID = "itemId";
	
	private InviteFriendsDelegate delegate;
	private LocalBroadcastManager localBroadcastManager;
	private FacebookManager facebookManager;
	private EditText editText; 
	private ListView friendsList;
	private FriendsListAdapter friendsListAdapter;
	
	public static interface InviteFriendsDelegate {
		public void select();
	}
	
	public InviteFriendsFragment() {
	}

	public void setDelegate(InviteFriendsDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.invite_friends, container, false);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(getSupportActivity());
		
		// The callbacks only log, except facebookFriendsList, which feeds the adapter.
		// Friends-list errors are ignored.
		facebookManager = new FacebookManager(getSupportActivity(), new FacebookManager.FacebookCallback() {
			
			@Override
			public void facebookShareFailed() {
				Trace.d(null, "Facebook share failed");
			}
			
			@Override
			public void facebookShareComplete() {
				Trace.d(null, "Facebook share complete");
			}
			
			@Override
			public void facebookLikeCompleted(String pageId, boolean success) {
				Trace.d(null, "Page " + pageId + ((success) ? " liked!" : " NOT liked!"));
			}

			@Override
			public void facebookFriendsListError() {
			}

			@Override
			public void facebookFriendsList(ArrayList<FacebookFriend> facebookFriends) {
				Trace.d(null, "Facebook friends list " + facebookFriends.size());
				// setFriends reapplies whatever search text is current, so a filter typed before
				// the list arrives still takes effect.
				friendsListAdapter.setFriends(facebookFriends);
			}
		});

		editText = (EditText) view.findViewById(R.id.editText);
		friendsList = (ListView) view.findViewById(R.id.friendsList);
		
		friendsListAdapter = new FriendsListAdapter();
		friendsList.setAdapter(friendsListAdapter);
		
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-filters the full list from scratch.
				friendsListAdapter.searchFriends(s.toString());
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    if (!facebookFriendsListRequestDone) {
	    	facebookFriendsListRequestDone  = true;
        }
	}
	
	private boolean facebookFriendsListRequestDone = false;
	
	/**
	 * A Picasso target bound to one image view. A loaded bitmap is passed through
	 * JulietUtilities.makeBitmapCircle at its own size before it is displayed. The prepare and
	 * failure callbacks do nothing, so on failure the view keeps its current image.
	 */
	public class SmallTarget implements Target {
		
		private ImageView imageView;
		
		public SmallTarget(ImageView imageView) {
			this.imageView = imageView;
		}
		
		@Override
		public void onPrepareLoad(Drawable arg0) {
		}
		
		@Override
		public void onBitmapLoaded(Bitmap avatarBitmap, Picasso.LoadedFrom arg1) {
			avatarBitmap = JulietUtilities.makeBitmapCircle(avatarBitmap, avatarBitmap.getWidth(), avatarBitmap.getHeight());
			imageView.setImageBitmap(avatarBitmap);
		}
		
		@Override
		public void onBitmapFailed(Drawable arg0) {
		}
    };
    
	/**
	 * Keeps each row's targets so that getView can cancel their requests when the row is reused.
	 */
	private static class ViewHolder {
		public TextView nameView; 
		public ImageView avatarView;
		public ImageView otherAvatarView;
		public SmallTarget avatarTarget;
		public SmallTarget otherAvatarTarget;
	}

	class FriendsListAdapter extends BaseAdapter {
		private String search = null;
		private ArrayList<FacebookFriend> friends = null;
		private ArrayList<FacebookFriend> matchedFriends = null;
		private Picasso picasso;
		
		public FriendsListAdapter() {
			super();
			
			picasso = Picasso.with(getSupportActivity());
		}

		/**
		 * Stores the caller's list reference rather than a copy.
		 */
		public void setFriends(ArrayList<FacebookFriend> facebookFriends) {
			this.friends = facebookFriends;
			
			searchFriends(search);
		}
		
		/**
		 * Matches a case-insensitive substring against the friend's name or, failing that, the
		 * linked other person's name. For example, "an" matches "Dana", and it matches "Bob" when
		 * Bob's other is "Anna". An empty query matches everyone. A null query, or no friends yet,
		 * points matchedFriends at the full list itself.
		 */
		public void searchFriends(String search) {
			this.search = search;
			if(search != null && friends != null) {
				String query = search.toLowerCase(Locale.getDefault());
				ArrayList<FacebookFriend> matchedFriends = new ArrayList<FacebookFriend>();
				
				for(int i = 0; i < friends.size(); i++) {
					FacebookFriend friend = friends.get(i);
					if(friend.getName().toLowerCase(Locale.getDefault()).contains(query)) {
						matchedFriends.add(friend);
					} else {
						FacebookFriend otherFriend = friend.getOther();
						if(otherFriend != null && otherFriend.getName().toLowerCase(Locale.getDefault()).contains(query)) {
							matchedFriends.add(friend);
						}
					}
				}
				
				this.matchedFriends = matchedFriends;
			} else {
				this.matchedFriends = friends;
			}
			
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Stays 0 until a friend list has arrived.
			return (matchedFriends == null) ? 0 : matchedFriends.size();
		}

		@Override
		public Object getItem(int position) {
			// Neither getItem nor getItemId identifies a row; getView reads matchedFriends
			// directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			
			// A recycled view is reused only when it carries a ViewHolder tag; otherwise a fresh
			// row is inflated.
			if(itemView != null) {
				Object tag = convertView.getTag();
				if(tag == null || !(tag instanceof ViewHolder)) {
					itemView = null;
				}
			}
			
			ViewHolder holder;
			if(itemView == null) {
				itemView = View.inflate(getSupportActivity(), R.layout.facebook_friends_item, null);
				
				holder = new ViewHolder();
				holder.nameView = (TextView) itemView.findViewById(R.id.nameView);
				holder.avatarView = (ImageView) itemView.findViewById(R.id.avatarView);
				holder.otherAvatarView = (ImageView) itemView.findViewById(R.id.otherAvatarView);
				
				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}
			
			FacebookFriend friend = matchedFriends.get(position);
			FacebookFriend otherFriend = friend.getOther(); 
            
			// A friend with a linked other person gets a two-line label. Every other case shows
			// just the friend's name.
			if(otherFriend != null) {
				holder.nameView.setText(friend.getName() + " and\n" + otherFriend.getName());
			} else if(friend.getRelationshipStatus() != null) {
				holder.nameView.setText(friend.getName());
			} else {
				holder.nameView.setText(friend.getName());
			}
            
            holder.avatarView.bringToFront();
            // Cancels this row's earlier avatar request so that a slow load for a previous friend
            // cannot land in the reused row.
            if(holder.avatarTarget != null) {
            	picasso.cancelRequest(holder.avatarTarget);
            }
            SmallTarget target = new SmallTarget(holder.avatarView);
            holder.avatarTarget = target;
            picasso.load(friend.getIcon()).placeholder(R.drawable.me_default).into(target);
            
            // The second avatar's old request is cancelled and cleared. Rows with no other person
            // show the partner placeholder directly.
            if(holder.otherAvatarTarget != null) {
            	picasso.cancelRequest(holder.otherAvatarTarget);
            	holder.otherAvatarTarget = null;
            }
            if(otherFriend != null) {
	            target = new SmallTarget(holder.otherAvatarView);
	            holder.otherAvatarTarget = target;
	            picasso.load(otherFriend.getIcon()).placeholder(R.drawable.partner_default).into(target);
            } else {
            	holder.otherAvatarView.setImageResource(R.drawable.partner_default);
            }

			return itemView;
		}
	}
	
}
