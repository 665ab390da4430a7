/*
 * Binds a JSONArray of comments to a RecyclerView with two row kinds. Entries that carry a
 * "message" key, such as "load replies" placeholders, use view type 0; full comments use view type
 * 1 and show the author, body, counts and action buttons. onCreateViewHolder inflates the layout
 * for the kind and records the layout's own left margin as baseMargin, and onBindViewHolder
 * indents replies by replyMargin. Clicks go to static MainActivity methods. updateVotes and
 * addReplies edit or replace the shared comments array, then call notifyDataSetChanged so every
 * row is rebound.
 */
package com.telvalor.telvalor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder>{
	private JSONArray comments;
	private int replyMargin = 0;
	private int baseMargin = 0;
	/**
	 * Both patterns accept ASCII letters, digits, underscore, hyphen and an Arabic letter range.
	 * The leading sign stays in the match and is removed later by linkFilter.
	 */
	private final Pattern hashtagPattern = Pattern.compile("#([ء-يA-Za-z0-9_-]+)");
	private final Pattern mentionPattern = Pattern.compile("@([ء-يA-Za-z0-9_-]+)");
	private SharedPreferences preferences;


	final Linkify.TransformFilter linkFilter = new Linkify.TransformFilter() {
		public final String transformUrl(final Matcher match, String url) {

			String matched = match.group();
			if(matched.startsWith("#")){
				return matched.replace("#","");
			}else if(matched.startsWith("@")){
				return matched.replace("@","");
			}else if(!matched.startsWith("http")){
				return "http://" + matched;
			}else{
				return matched;
			}
		}
	};

	CommentAdapter(JSONArray comments, int replyMargin, Context context) {
		this.comments = comments;
		this.replyMargin = replyMargin;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * A failed lookup is logged and reads as false, so that row is treated as a full comment.
	 */
	private boolean hasMessage(int position){
		try{
			if(comments.getJSONObject(position).has("message")){
				return true;
			}

		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public int getItemCount() {
		return comments.length();
	}

	@Override
	public void onBindViewHolder(CommentViewHolder holder, int position) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.rootView.getLayoutParams();

		// Stays empty when no signed-in user is stored or the stored JSON can't be parsed, so the
		// ownership test below never matches and the edit button stays hidden.
		String authNameId = "";
		try {
			JSONObject authUser = new JSONObject(preferences.getString("auth_user",""));
			authNameId = authUser.getString("nameid");
		} catch (Exception e) {

		}

		try {
			final JSONObject comment = comments.getJSONObject(position);
			if(holder.viewType == 0){
				holder.textView.setText(comment.getString("message"));
				// Rows are recycled, so both branches set both the margin and the click listener;
				// otherwise a reused row could keep a reply indent or a stale replies request.
				if(comment.has("replyTo")){
					params.leftMargin = replyMargin;
					View.OnClickListener replyClick = new View.OnClickListener() {

						public void onClick(View v) {
							try{
								MainActivity.requestReplies(comment.getString("replyTo"));
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					holder.rootView.setOnClickListener(replyClick);
				}else{
					params.leftMargin = baseMargin;	
					holder.rootView.setOnClickListener(null);
				}
			}else{
				final JSONObject user = comment.getJSONObject("User");
				holder.nameView.setText(user.getString("name"));
				holder.dateView.setText(AppUtils.timeAgo(comment.getString("created")));
				holder.textView.setText(comment.getString("body"));
				// Runs three passes over the same text: hashtags, then mentions, then web URLs.
				// linkFilter rewrites each match before its base URL is put in front.
				Linkify.addLinks(holder.textView, hashtagPattern,"https://www.twitter.com/hashtag/", null, linkFilter);
				Linkify.addLinks(holder.textView, mentionPattern,"https://www.twitter.com/", null, linkFilter);
				Linkify.addLinks(holder.textView, Patterns.WEB_URL, null, null, linkFilter);
				holder.replyView.setText(comment.getString("replyCount"));
				holder.likeView.setText(comment.getString("likeCount"));
				holder.dislikeView.setText(comment.getString("dislikeCount"));
				holder.shareView.setText("0");

				// Resets to the default image first so a recycled row never shows the previous
				// author's avatar. That same drawable then serves as Picasso's placeholder and
				// error image. A JSON null read through getString arrives as the text "null",
				// which is why that value counts as no avatar.
				holder.avatarView.setImageResource(R.drawable.acc_circle_color);
				if(user.getString("avatar")!=null && !user.getString("avatar").equals("") && !user.getString("avatar").equals("null")){
					RequestCreator avatarRequest = Picasso.with(holder.avatarView.getContext()).load(user.getString("avatar"));
					avatarRequest.placeholder(holder.avatarView.getDrawable());
					avatarRequest.error(holder.avatarView.getDrawable());
					avatarRequest.into(holder.avatarView);

				}else{
					holder.avatarView.setImageResource(R.drawable.acc_circle_color);
				}

				holder.avatarView.setOnClickListener(new UserClickListener(user.getString("type"), user.getString("id")));

				holder.reportButton.setOnClickListener(new ActionClickListener("report", comment.getString("id")));
				holder.likeButton.setOnClickListener(new ActionClickListener("like", comment.getString("id")));
				holder.likeView.setOnClickListener(new ActionClickListener("like", comment.getString("id")));
				holder.dislikeButton.setOnClickListener(new ActionClickListener("dislike", comment.getString("id")));
				holder.dislikeView.setOnClickListener(new ActionClickListener("dislike", comment.getString("id")));

				holder.shareButton.setOnClickListener(new ActionClickListener("share", comment.toString()));
				holder.shareView.setOnClickListener(new ActionClickListener("share", comment.toString()));

				// Example of the edit window: a comment created at 12:00:00.000Z and bound at
				// 12:04 gives 240000 ms, which is below 600000, so the button shows. If parsing
				// fails, diff stays -1 and the diff>0 test hides the button.
				if(authNameId.equals(user.getString("nameid"))){
					long diff = -1;
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
					try {
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date past = sdf.parse(comment.getString("created"));
						diff = past.getTime();
					} catch (Exception e) {
						e.printStackTrace();
					}
					System.out.println("diff: "+diff + ":" + (System.currentTimeMillis()-diff)+":"+System.currentTimeMillis());

					// own comments stay editable for ten minutes after creation
					if(System.currentTimeMillis()-diff<10*60*1000 && diff>0){
						holder.editButton.setVisibility(View.VISIBLE);
						holder.editButton.setOnClickListener(new ActionClickListener("edit", comment.toString()));
					}else{
						holder.editButton.setVisibility(View.GONE);
					}
				}else{
					holder.editButton.setVisibility(View.GONE);
				}

				// A top-level comment has replyTo "null" or empty: it sits at baseMargin and its
				// reply buttons target its own id. A reply is indented by replyMargin, hides its
				// reply count, and its reply buttons target the parent id.
				if(comment.getString("replyTo").equals("null") || comment.getString("replyTo").equals("")){
					params.leftMargin = baseMargin;
					holder.replyView.setVisibility(View.VISIBLE);
					holder.replyButton.setOnClickListener(new ActionClickListener("reply", comment.getString("id")));
					holder.replyView.setOnClickListener(new ActionClickListener("reply", comment.getString("id")));
				}else{
					params.leftMargin = replyMargin;
					holder.replyView.setVisibility(View.GONE);
					holder.replyButton.setOnClickListener(new ActionClickListener("reply", comment.getString("replyTo")));
					holder.replyView.setOnClickListener(new ActionClickListener("reply", comment.getString("replyTo")));

				}
			}

			holder.rootView.setLayoutParams(params);


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects JSON with "id", "likeCount" and "dislikeCount". Only the first comment with that id
	 * is updated; an unmatched id changes nothing but still rebinds every row.
	 */
	public void updateVotes(String voteCounts){
		try{
			JSONObject jo = new JSONObject(voteCounts);
			String commentId = jo.getString("id");
			for(int i=0; i < comments.length(); i++){
				JSONObject comment = comments.getJSONObject(i);
				if(comment.has("id") && comment.getString("id").equals(commentId)){
					comments.getJSONObject(i).put("dislikeCount",jo.getString("dislikeCount"));
					comments.getJSONObject(i).put("likeCount", jo.getString("likeCount"));
					break;
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	/**
	 * Reads the parent id from the first reply's replyTo, so an empty array throws, leaves
	 * comments unchanged and selects nothing. The rebuilt array holds the parent, with replyCount
	 * set to the number of replies, followed by those replies. It drops the parent's old
	 * placeholder and replies and any entry with a "commentid" key. Example: [A, placeholder of A,
	 * B] with replies r1, r2 becomes [A, r1, r2, B].
	 */
	public void addReplies(JSONArray replies){
		int position = -1;
		try{
			JSONArray newComments = new JSONArray();
			JSONObject firstReply = replies.getJSONObject(0);
			String commentId = firstReply.getString("replyTo");
			for(int i=0; i < comments.length(); i++){
				JSONObject comment = comments.getJSONObject(i);
				if(comment.has("id") && comment.getString("id").equals(commentId)){
					comments.getJSONObject(i).put("replyCount", replies.length());
					newComments.put(comment);
					for(int j=0;j<replies.length(); j++){
						newComments.put(replies.getJSONObject(j));
						if(j==0){
							// Set right after the first reply is appended, so it is that reply's
							// index plus one. With A at 0 and r1 at 1 it is 2, the value later
							// passed to MainActivity.selectResult.
							position = newComments.length();
						}
					}

				} else if (!comment.has("commentid") && !comment.optString("replyTo").equals(commentId)){
					newComments.put(comment);
				}
			}
			comments = newComments;

		}catch(Exception e){
			e.printStackTrace();
		}
		notifyDataSetChanged();
		if(position>0){
			MainActivity.selectResult(position);
		}
	}
	@Override
	public int getItemViewType(int position){
		if(hasMessage(position)){
			return 0;
		}else{
			return 1;
		}
	}


	class UserClickListener implements View.OnClickListener {

		private String userType, userId;

		UserClickListener(String userType, String userId){

			this.userType = userType;
			this.userId = userId;
		}

		public void onClick(View v) {
			MainActivity.requestComments(userType, userId);
		}
	}

	/**
	 * data is the comment id for "like", "dislike", "report" and "reply", and the comment JSON for
	 * "edit" and "share".
	 */
	class ActionClickListener implements View.OnClickListener {

		private String action, data;

		ActionClickListener(String action, String data){

			this.action = action;
			this.data = data;
		}

		public void onClick(View v) {
			// like, dislike and report share one MainActivity call that receives the action name.
			// reply and edit both call openComment, with false for reply and true for edit. An
			// unknown action does nothing.
			switch(action){
				case "like":
				case "dislike":
				case "report":
					MainActivity.reportComment(action, data);
					break;
				case "reply":
					MainActivity.openComment(data, false);
					break;
				case "edit":
					MainActivity.openComment(data, true);
					break;
				case "share":
					MainActivity.shareComment(data, "");
					break;
			}
		}
	}

	@Override
	public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int layoutType;
		if(viewType==0){
			layoutType = R.layout.comment_list_message;
		}else{
			layoutType = R.layout.comment_list_item;
		}
		View v = LayoutInflater.from(parent.getContext()).inflate(layoutType, parent, false);
		// Takes the left margin from the first inflated layout whose margin is nonzero, whichever
		// of the two layouts that is. Until then baseMargin stays 0, and unindented rows use that.
		if(baseMargin==0){
			baseMargin = ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).leftMargin;
		}
		return new CommentViewHolder(v, viewType);
	}

	/**
	 * For view type 0 only textView and rootView are looked up, so the other fields stay null and
	 * are touched only for type 1 rows.
	 */
	public static class CommentViewHolder extends RecyclerView.ViewHolder  {
		CircleImageView avatarView;
		TextView textView;
		TextView dateView;
		TextView replyView;
		TextView likeView;
		TextView dislikeView;
		TextView shareView;
		TextView nameView;
		IconView replyButton, likeButton, dislikeButton, shareButton, reportButton, editButton;
		View rootView;
		int viewType;

		public CommentViewHolder(View v, int viewType) {
			super(v);
			if(viewType==1){
				nameView = v.findViewById(R.id.comName);
				dateView = v.findViewById(R.id.comDate);
				textView = v.findViewById(R.id.comText);
				replyView = v.findViewById(R.id.comReply);
				likeView = v.findViewById(R.id.comLike);
				dislikeView = v.findViewById(R.id.comDislike);
				shareView = v.findViewById(R.id.comShare);
				replyButton = v.findViewById(R.id.butReply);
				likeButton = v.findViewById(R.id.butLike);
				dislikeButton = v.findViewById(R.id.butDislike);
				shareButton = v.findViewById(R.id.butShare);
				reportButton = v.findViewById(R.id.butReport);
				editButton = v.findViewById(R.id.butEdit);
				avatarView = v.findViewById(R.id.comImage);
			}else{
				textView = v.findViewById(R.id.comText);
			}
			rootView = v;
			this.viewType = viewType;

		}
	}

}
