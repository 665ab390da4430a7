/*
 * Owns the resultList RecyclerView and swaps its adapter by list type. Each showList call builds a
 * fresh adapter and a fresh LinearLayoutManager. Only the "comment" type keeps a reference in
 * commentAdapter, which updateVotes and addReplies forward to, so those need a comment list shown
 * first. toggleFollowing likewise needs the current adapter to be a FollowingAdapter.
 */
package com.telvalor.telvalor;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultListController {

	private Activity activity;
	private RecyclerView recyclerView;
	private RecyclerView.Adapter adapter;
	private RecyclerView.LayoutManager layoutManager;
	private CommentAdapter commentAdapter;
	private Context context;

	public ResultListController(Context _context){
		this.context = _context;
		// The context must be an Activity, because findViewById and the window manager are reached
		// through it.
		this.activity = (Activity) _context;
		this.recyclerView = activity.findViewById(R.id.resultList);

	}


	private int getReplyMargin(){
		Display d = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		d.getMetrics(dm);
		// The reply indent is one tenth of the screen width, e.g. 108 px on a 1080 px wide
		// display.
		return dm.widthPixels/10;
	}

	/**
	 * Adds a "message" row after each comment whose replyCount is above 0, with the parent's id in
	 * replyTo. For example, [A with 2 replies, B with 0] becomes [A, placeholder for A, B]. A
	 * failing entry is logged and skipped.
	 */
	private JSONArray insertReplyPlaceholders(JSONArray replyComments){

		JSONArray newComments = new JSONArray();

		for(int i=0;i<replyComments.length();i++){
			try{
				newComments.put(replyComments.getJSONObject(i));
				if(replyComments.getJSONObject(i).has("replyCount") && replyComments.getJSONObject(i).getInt("replyCount")>0){
					JSONObject replyComment = new JSONObject();
					replyComment.put("message", context.getResources().getString(R.string.load_replies));
					replyComment.put("replyTo", replyComments.getJSONObject(i).getString("id"));
					newComments.put(replyComment);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return newComments;
	}

	/**
	 * Writes the same string into field on each element, changing the array in place and returning
	 * that same array. A non-object element ends the loop at that point.
	 */
	public JSONArray setFieldOnAll(JSONArray resultArray, String field, String state){
		try{
			for(int i=0; i<resultArray.length();i++){
				resultArray.getJSONObject(i).put(field, state);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return resultArray;
	}
	public void scrollToPosition(int position){
		recyclerView.scrollToPosition(position);
	}

	public void updateVotes(String votes){
		commentAdapter.updateVotes(votes);
	}

	public void showList(String listType, JSONArray data){

		if(listType.equals("comment")){
			commentAdapter = new CommentAdapter(insertReplyPlaceholders(data), getReplyMargin(), context);
			recyclerView.setAdapter(commentAdapter);
		}else{
			switch(listType) {
				case "toppage":
					adapter = new ToppageAdapter(data);
					break;
				case "user":
					adapter = new UserCommentAdapter(data);
					break;
				case "following":
					adapter = new FollowingAdapter(data);
					break;
				case "notification":
					adapter = new NotificationAdapter(data, context);
					break;
				case "settings":
					adapter = new SettingsAdapter(data, context);
					break;
				default:
					adapter = new TopCommentAdapter(data);
					break;
			}
			recyclerView.setAdapter(adapter);
		}

		layoutManager = new LinearLayoutManager(context);

		recyclerView.setLayoutManager(layoutManager);
	}

	public void addReplies(JSONArray replies){
		commentAdapter.addReplies(replies);
	}

	public void toggleFollowing(int position){
		((FollowingAdapter) adapter).toggleFollowing(position);
	}

	public void showMessage(JSONArray data){
		showList("toppage", data);
	}
}
