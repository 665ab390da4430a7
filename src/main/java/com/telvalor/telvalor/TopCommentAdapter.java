/*
 * Lists top comments. Each entry wraps a "comment" object with its "User", plus the page's domain,
 * title and url; entries with a "message" key show as plain text rows. Binding fills in the
 * author, time, body, counts, avatar and the site's favicon. Tapping a row wraps the page url in
 * an Intent and hands it to MainActivity.handleIntent.
 */
package com.telvalor.telvalor;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopCommentAdapter extends RecyclerView.Adapter<TopCommentAdapter.TopCommentViewHolder> {

	private JSONArray items;

	/**
	 * Exceptions are swallowed here, so an unreadable position reads as a full comment row.
	 */
	private boolean hasMessage(int position) {
		try {
			if(items.getJSONObject(position).has("message")) {
				return true;
			}

		} catch(Exception ignored) {}
		return false;
	}

	TopCommentAdapter(JSONArray items) {
		this.items = items;
	}

	@Override
	public int getItemViewType(int position) {
		if(hasMessage(position)) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public int getItemCount() {
		return items.length();
	}

	@Override
	public void onBindViewHolder(final TopCommentViewHolder holder, int position) {

		try {
			JSONObject resultItem = items.getJSONObject(position);
			if(holder.viewType == 0) {
				holder.textView.setText(resultItem.getString("message"));
			} else {

				final JSONObject comment = resultItem.getJSONObject("comment");
				final JSONObject user = comment.getJSONObject("User");
				holder.dateView.setText(AppUtils.timeAgo(comment.getString("created")));
				holder.textView.setText(comment.getString("body"));
				holder.domainView.setText(resultItem.getString("domain"));
				// The name line joins the author name and the page title with " on ".
				holder.nameView.setText(user.getString("name") + " on " + resultItem.getString("title"));
				// The favicon is requested from Google's public favicon service, keyed by the
				// entry's domain.
				Picasso.with(holder.faviconView.getContext()).load("https://www.google.com/s2/favicons?domain="+resultItem.getString("domain")).into(holder.faviconView);

				holder.replyCountView.setText(comment.getString("replyCount"));
				holder.likeCountView.setText(comment.getString("likeCount"));

				// Resets to the default image first so a recycled row never shows the previous
				// avatar; that drawable also becomes the placeholder and error image. The "null"
				// check covers a JSON null read as text.
				holder.avatarView.setImageResource(R.drawable.acc_circle_color);
				if(user.getString("avatar")!=null && !user.getString("avatar").equals("") && !user.getString("avatar").equals("null")) {
					RequestCreator avatarRequest = Picasso.with(holder.avatarView.getContext()).load(user.getString("avatar"));
					avatarRequest.placeholder(holder.avatarView.getDrawable());
					avatarRequest.error(holder.avatarView.getDrawable());
					avatarRequest.into(holder.avatarView);

				} else {
					holder.avatarView.setImageResource(R.drawable.acc_circle_color);
				}

				// Only type 1 rows get a click listener; message rows are not clickable.
				holder.rootView.setOnClickListener(new LinkClickListener(resultItem.getString("url")));

			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	class LinkClickListener implements View.OnClickListener {

		private String url;

		LinkClickListener(String url) {
			this.url = url;
		}

		/**
		 * The Intent carries only the parsed url as its data, with no action set.
		 */
		public void onClick(View v) {
			final Intent intent = new Intent();
			intent.setData(Uri.parse(url));
			MainActivity.handleIntent(intent);
		}
	}

	@Override
	public TopCommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int layoutType;
		if(viewType == 0) {
			layoutType = R.layout.comment_list_message;
		} else {
			layoutType = R.layout.topcomment_list_item;
		}
		View v = LayoutInflater.from(parent.getContext()).inflate(layoutType, parent, false);

		return new TopCommentViewHolder(v, viewType);
	}

	/**
	 * For view type 0 only textView is looked up, so rootView and the other fields stay null.
	 */
	public static class TopCommentViewHolder extends RecyclerView.ViewHolder {
		CircleImageView avatarView;
		TextView textView;
		TextView dateView;
		TextView domainView;
		TextView nameView;
		TextView replyCountView;
		TextView likeCountView;
		ImageView faviconView;
		View rootView;
		int viewType;

		public TopCommentViewHolder(View v, int viewType) {
			super(v);
			if(viewType == 1) {
				dateView = v.findViewById(R.id.comDate);
				textView = v.findViewById(R.id.comText);
				faviconView = v.findViewById(R.id.comFavicon);
				domainView = v.findViewById(R.id.comDomain);
				nameView = v.findViewById(R.id.comName);
				replyCountView = v.findViewById(R.id.comReply);
				likeCountView = v.findViewById(R.id.comLike);
				avatarView = v.findViewById(R.id.comImage);
				rootView = v;
			} else {
				textView = v.findViewById(R.id.comText);
			}
			this.viewType = viewType;

		}
	}

}
