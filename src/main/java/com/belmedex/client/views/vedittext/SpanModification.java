/*
 * Applies and toggles rich-text formatting on an Editable for one selection taken at construction.
 * It also has helpers that insert plain text, insert URL links and place emoticon images. Each
 * style toggle builds a SpanCollision snapshot of the spans touching the selection. It then tries
 * a fixed chain of handlers (split at cursor, exact match, enclosing span, partial overlap, span
 * edge) and creates a new span only when none of them acts. At a collapsed cursor a new style is
 * not set directly but handed to DelayedSpans as a pending Span, and after each toggle
 * setEditableSpan rebuilds the SpanEdit list. The selection bounds are never refreshed, so a new
 * instance is needed whenever the selection changes.
 */
package com.belmedex.client.views.vedittext;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.widget.EditText;

import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.belmedex.client.utils.UtilsSmiles;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;

class SpanModification {

	/**
	 * Style codes shared by getStyleType and span serialization; 0 is used for a span that none of
	 * these codes describes.
	 */
	public static final int STYLE_BOLD			= 1;
	public static final int STYLE_ITALIC		= 2;
	public static final int STYLE_UNDERLINE		= 3;
	public static final int STYLE_STRIKETHROUGH	= 4;
	public static final int STYLE_EMOTICON		= 5;
	public static final int STYLE_URL			= 6;

	/**
	 * Selection bounds read once in the constructor; equal values mean a collapsed cursor, which
	 * sends most handlers down their cursor-only branch.
	 */
	private int mSelectionStart = 0;
	private int mSelectionEnd 	= 0;
	private Spannable mSpannable;
	private Context mContext;

	/**
	 * SpanEdit actions for the cursor case, rebuilt by setEditableSpan on every toggle and read
	 * through getEditableSpan.
	 */
	private ArrayList<SpanEdit> mEditableSpans = new ArrayList<SpanEdit>();

	SpanModification(Editable editable, Context context, int selectionStart, int selectionEnd){
		mSelectionStart 	= selectionStart;
		mSelectionEnd 	 	= selectionEnd;
		mSpannable			= editable;
		mContext			= context;
	}
	
	SpanModification(EditText editText){
		mSelectionStart 	= editText.getSelectionStart();
		mSelectionEnd 	 	= editText.getSelectionEnd();
		mSpannable			= editText.getText();
		mContext			= editText.getContext();
	}
	
	public void bold(DelayedSpans delayedSpans){
		setStyleModification(delayedSpans, STYLE_BOLD);
	}
	
	public void italic(DelayedSpans delayedSpans){
		setStyleModification(delayedSpans, STYLE_ITALIC);
	}
	
	public void underline(DelayedSpans delayedSpans){
		setStyleModification(delayedSpans, STYLE_UNDERLINE);		
	}
	
	public void strikethrough(DelayedSpans delayedSpans){
		setStyleModification(delayedSpans, STYLE_STRIKETHROUGH);
	}
	
	/**
	 * Replaces the selected range with text, or inserts at the cursor when nothing is selected;
	 * how existing spans stretch is left to their own flags.
	 */
	public void insertText(String text){
		Editable context = (Editable)mSpannable;
		if(mSelectionStart != mSelectionEnd){
				
			context.replace(mSelectionStart, mSelectionEnd, text);
				
		}else{
				
			context.insert(mSelectionStart, text);
				
		}
	}
	
	/**
	 * Rebuilds every emoticon: all ImageSpans are removed first so no image outlives its text,
	 * then each smiley match is looked up and imaged. The caller's Matcher is reset onto the
	 * current text, so any earlier state it held is discarded.
	 */
	public void emoticonify(Matcher smiley) {		
		
		Spannable spannable = mSpannable;
	    ImageSpan[] spans = spannable.getSpans(0, spannable.length(), ImageSpan.class);

	    for (ImageSpan span : spans) {
	      spannable.removeSpan(span);
	    }
	    
	    Matcher matcher = smiley.reset(spannable);		    
	    
	    int cnt = 0;
	    while (matcher.find()) {
	      int start = matcher.start();
	      int end = matcher.end();
	      String key = mSpannable.toString().substring(start, end);

	      applyEmoticon(key, start, end);
	      // The counter stops the loop after the 51st match, capping the image spans placed in one
	      // pass.
	      cnt++; if(cnt > 50) break;
	    }  
	    		    
	    // Phone numbers must not be shown as emoticons
	    try {
		// Any ImageSpan overlapping a number found for the device's default country is removed
		// again; exceptions from the phone-number lookup are swallowed, so the emoticons already
		// set are kept.
		for(PhoneNumberMatch number : PhoneNumberUtil.getInstance().findNumbers(mSpannable.toString(), Locale.getDefault().getCountry(), PhoneNumberUtil.Leniency.POSSIBLE, Long.MAX_VALUE)){						
		    int start = number.start();
		    int end = number.end();
			ImageSpan[] imageSpans = mSpannable.getSpans(start, end, ImageSpan.class);
			
			for (ImageSpan imageSpan : imageSpans) {
				mSpannable.removeSpan(imageSpan);
			}
	    }} catch(Exception  e){}
	}

	/**
	 * Deletes any selection, then inserts text and links only that text to url. A space is
	 * prefixed when the preceding character is not a space, and the link start is shifted past it.
	 * For example, with the cursor at 5 after "hello" and text "site", the code inserts " site"
	 * and links range 6 to 10.
	 */
	public void insertUrl(String text, String url){
		Editable context = (Editable)mSpannable;
		if(mSelectionStart != mSelectionEnd){
			
			context.delete(mSelectionStart, mSelectionEnd);			
			
		}
		
		String extraSpace = ""; 
		if(mSelectionStart > 0 && context.charAt(mSelectionStart-1) != ' ' )
			extraSpace = " ";
			
		
		context.insert(mSelectionStart, extraSpace+text);
		
		int start = mSelectionStart+extraSpace.length();
		int end = start + text.length();
			
		applyStyleForRange(STYLE_URL, start, end, url);
	}

	public boolean isBoldStatus(DelayedSpans delayedSpans){
		return isStatusMatch(delayedSpans, makeSpanCastStyle(STYLE_BOLD), STYLE_BOLD);
	}
	
	public boolean isItalicStatus(DelayedSpans delayedSpans){
		return isStatusMatch(delayedSpans, makeSpanCastStyle(STYLE_ITALIC), STYLE_ITALIC);
	}
	
	public boolean isUnderlineStatus(DelayedSpans delayedSpans){
		return isStatusMatch(delayedSpans, makeSpanCastStyle(STYLE_UNDERLINE), STYLE_UNDERLINE);
	}
	
	public boolean isStrikethroughStatus(DelayedSpans delayedSpans){
		return isStatusMatch(delayedSpans, makeSpanCastStyle(STYLE_STRIKETHROUGH), STYLE_STRIKETHROUGH);
	}
	
	/**
	 * Adds one span without the toggle logic. An emoticon range is keyed by the text it covers and
	 * is skipped when that key has no drawable; style 0 or any other unknown code throws from
	 * makeStyle.
	 */
	public void applyStyleForRange(int style, int startIndex, int endIndex, String url){
		if(style == STYLE_EMOTICON){
		    
		    String key = mSpannable.toString().substring(startIndex, endIndex);
			applyEmoticon(key, startIndex, endIndex);
		}
		else if(style == STYLE_URL){
			applyUrl(url, startIndex, endIndex);			
		}
		else
			mSpannable.setSpan(makeStyle(style), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		
	}
	
	/**
	 * Maps a span to its style code by class, checking StyleSpan first. A StyleSpan whose typeface
	 * style is neither BOLD nor ITALIC, such as BOLD_ITALIC, falls through and, like an
	 * unrecognized class, yields 0.
	 */
	public int getStyleType(SpanTypeCast spanTypeCast){
		
		StyleSpan spanStyle = spanTypeCast.getClassStyleSpan();
		
		if(spanStyle != null){

			if(spanStyle.getStyle() == Typeface.BOLD){
				return STYLE_BOLD;
			}
			else if(spanStyle.getStyle() == Typeface.ITALIC){
				return STYLE_ITALIC;
			}			
		}
		if(spanTypeCast.getClassStyleUnderline() != null){
			return STYLE_UNDERLINE;
		}
		else if(spanTypeCast.getClassStyleStrikethrough() != null)
			return STYLE_STRIKETHROUGH;
		else if(spanTypeCast.getClassStyleImage() != null)
			return STYLE_EMOTICON;		
		else if(spanTypeCast.getClassStyleUrl() != null)
			return STYLE_URL;
		return 0;
	}
	
	public ArrayList<SpanEdit> getEditableSpan(){
		return mEditableSpans;
	}
	
	/**
	 * Creates a fresh span object for the four toggleable styles only; emoticon, URL and 0 codes
	 * reach the default branch and throw.
	 */
	private Object makeStyle(int style) throws RuntimeException {
		
		Object spanStyle = null;

		switch(style){
		case STYLE_BOLD:
			spanStyle = new StyleSpan(Typeface.BOLD);
			break;
		case STYLE_ITALIC:
			spanStyle = new StyleSpan(Typeface.ITALIC);
			break;
		case STYLE_UNDERLINE:
			spanStyle = new UnderlineSpan();
			break;
		case STYLE_STRIKETHROUGH:
			spanStyle = new StrikethroughSpan();
			break;
		default:
			throw new RuntimeException("Unknown style type " + style);
		}
		return spanStyle;
	}
	
	/**
	 * A drawable id of 0 or below means the key has no emoticon. Exclusive flags keep text typed
	 * at either side from being drawn under the image.
	 */
	private void applyEmoticon(String key, int start, int end){
		int drawableId = UtilsSmiles.getDrawableId(key);
		if(drawableId <= 0)
			return;

	    mSpannable.setSpan(new ImageSpan(mContext, drawableId, ImageSpan.ALIGN_BASELINE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	private void applyUrl(String url, int start, int end){

	    mSpannable.setSpan(new URLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
		
	
	/**
	 * The toggle must run first, because setEditableSpan inspects the spans it leaves behind.
	 */
	private void setStyleModification(DelayedSpans delayedSpans, int style){
		applyStyle(delayedSpans, style);
		setEditableSpan(style);
	}
	
	/**
	 * Handlers run in this order and the first that returns true ends the toggle, so earlier ones
	 * shadow later ones. For example, a cursor strictly inside a span is taken by
	 * makeSpanSplitOneChar before makeSpanInversePart sees it. makeSpan adds a new span only when
	 * no handler acted.
	 */
	private void applyStyle(DelayedSpans delayedSpans, int style){
		SpanCollision spanCollision = new SpanCollision(mSpannable, mSelectionStart, mSelectionEnd);
		
		if(makeSpanSplitOneChar(spanCollision, style)){
			return;
		}
		if(makeSpanSelectionMatch(spanCollision, style)){
			return;
		}
		if(makeSpanInversePart(spanCollision, style)){
			return;
		}
		if(makeSpanUnformatted(spanCollision, style, mSelectionStart, mSelectionEnd)){
			return;
		}
		if(separatingSpanGroup(spanCollision, style)){
			return;
		}
		
		makeSpan(delayedSpans, style);
	}	
	
	/**
	 * Returns the parts of span lying outside the selection: from the span start to the selection
	 * start, and from the selection end to the span end, each only when non-empty. For span 2..10
	 * and selection 4..6 that gives 2..4 and 6..10.
	 */
	private ArrayList<Edges> splitSpan(Object span){
		ArrayList<Edges> edges = new ArrayList<Edges>();
	    int spanStart 			= mSpannable.getSpanStart(span);
	    int spanEnd 			= mSpannable.getSpanEnd(span);

		if(mSelectionStart > spanStart){
			edges.add(new Edges(spanStart, mSelectionStart));
		}
		if(mSelectionEnd < spanEnd){
			edges.add(new Edges(mSelectionEnd, spanEnd));
		}
		
		return edges;
	}
	
	/**
	 * Reports whether style is active at the selection. A non-empty selection counts if any span
	 * of that style intersects it. A cursor counts if it lies strictly inside such a span, or on
	 * its edge with flags sharing a bit with SPAN_INCLUSIVE_INCLUSIVE. SPAN_EXCLUSIVE_EXCLUSIVE
	 * shares none, so spans closed off by separatingSpanGroup report false at their edges.
	 * Otherwise a pending span in delayedSpans decides.
	 */
	private boolean isStatusMatch(DelayedSpans delayedSpans, SpanTypeCast spanTypeCast, int style){
		
		Object[] objects 	= mSpannable.getSpans(mSelectionStart, mSelectionEnd, Object.class);
		
		for(Object object : objects){
			if(spanTypeCast.isFullMatch(object, mSpannable.getSpanFlags(object))){				
				if(mSelectionStart != mSelectionEnd){					
					return true;
				}
			    else if((mSelectionStart == mSpannable.getSpanStart(object) || mSelectionStart == mSpannable.getSpanEnd(object)) && (mSpannable.getSpanFlags(object) & Spanned.SPAN_INCLUSIVE_INCLUSIVE) != 0){
			    	return true;		    	
			    }
			    else if( (mSelectionStart > mSpannable.getSpanStart(object) && mSelectionStart <  mSpannable.getSpanEnd(object)) ){				    		
			    	return true;
			    }
			}
		}
		return delayedSpans.isAtSelection(style, mSelectionStart, mSelectionEnd);
		
	}
	
	
	/**
	 * Builds a comparison sample with flags 0, so the sample never carries SPAN_COMPOSING and only
	 * the compared span's flags can block a match.
	 */
	private SpanTypeCast makeSpanCastStyle(int style){
		return new SpanTypeCast(makeStyle(style), 0);
	}
	
	private boolean makeSpanSplitOneChar(SpanCollision spanCollision, int style){
	    /*
	     *  If there is a single
	     *  character underlined then cut-off the field to separate Span (Go to next).
	     *  
	     *  Example:
	     *  <underlined>Some_text</underlined>
	     */
	    
	    if(mSelectionStart != mSelectionEnd)
	    	return false;
	    
	    Object inside = spanCollision.getInside(makeSpanCastStyle(style));
	    
	    if(inside == null)
	    	return false;
	    
	    // The enclosing span is removed before the edges are checked; the halves are re-added with
	    // exclusive flags so typing at the cut does not extend them.
	    ArrayList<Edges> edges = splitSpan(inside);	    
	    mSpannable.removeSpan(inside);
	    
	    if(edges.isEmpty()){				    
	    	return false;
	    }
	    
	    // For span 2..8 and cursor 5, the right part 5..8 is re-added as 6..8, leaving the
	    // character after the cursor unstyled. A one-character right part, as with span 2..6, is
	    // not re-added at all.
	    if(edges.size() > 1 && (edges.get(1).end - edges.get(1).start) > 1)		    	
	    	mSpannable.setSpan(makeStyle(style), edges.get(1).start + (edges.get(1).end - edges.get(1).start > 1 ? 1 : 0), edges.get(1).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);						    	        	    			     
	    
	    // The left part is always restored, so a cursor inside a span ends the style at the
	    // cursor.
	    mSpannable.setSpan(makeStyle(style),edges.get(0).start, edges.get(0).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);				         
	    	       
		return true;		
	}
	
	private boolean makeSpanSelectionMatch(SpanCollision spanCollision, int style){
	    /*
	     *  If a selected span coincides
	     *  with the span of the same style then we remove style
	     *  
	     *  Example:
	     *  Some text _underlined_ Some text		
	     *  			   ^ user selected
	     */
	    	    
		Object match = spanCollision.getMatch(makeSpanCastStyle(style));
		
		// An exact match toggles the style off for that range; at a cursor this also catches an
		// empty span sitting at the cursor.
		if(match != null)
		    mSpannable.removeSpan(match);

		return match != null;
	}
	
	private boolean makeSpanInversePart(SpanCollision spanCollision, int style){
	    /*
	     *  If a selected span aligns with the span and in match style 
	     *  then we are just changing the style.
	     *  
	     *  Example:
	     *  <underlined>That is looks fine</underlined>
	     *  	 		^ user selected ^
	     */
	    
		Object inside = spanCollision.getInside(makeSpanCastStyle(style));

		// With a selection strictly inside a span, span 0..20 and selection 5..10 become 0..5 and
		// 10..20, both inclusive so typing at their ends keeps the style.
		if(inside != null){				    			    
		    
			ArrayList<Edges> edges = splitSpan(inside);			    
			
			if(!edges.isEmpty()){
				mSpannable.removeSpan(inside);				
				for(Edges edge : edges){
					mSpannable.setSpan(makeStyle(style), edge.start, edge.end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
			    return true;
			}
		}		
		return false;
		
	}

	private boolean makeSpanUnformatted(SpanCollision spanCollision, int style, int start, int end){
	    /*
	     *  If span match style and partially overlaps (left or right)selected area then 
	     *  spans will be separated  				    	
	     *  			 ^ mSelectionStart
	     *  Same_text <matched style>       Same_text</matched style>
	     *  			 ^ mSelectionEnd
	     *  
	     *  			 ^ mSelectionStart
	     *  Same_text_<match style>    	    Same_text</match style>
	     *  			 ^ mSelectionEnd
	     */
	    
		if(mSelectionStart == mSelectionEnd)
			return false;
	    
	    
	    // Collects same-style spans whose start or end falls within the selection, bounds
	    // included; spans reaching past both ends were already taken by makeSpanInversePart.
	    ArrayList<Object> arrayList = spanCollision.getOverlapped(makeSpanCastStyle(style));		    
	    if(arrayList.isEmpty())
	    	return false;
	    
	    int spanStart 	= mSpannable.getSpanStart(arrayList.get(0));
	    int spanEnd 	= mSpannable.getSpanEnd(arrayList.get(0));
	    
	    // All collected spans are merged into one bounding range and removed, then only the parts
	    // outside the selection are restored. Spans 0..6 and 8..15 with selection 4..10 leave 0..4
	    // and 10..15; a span wholly inside the selection just disappears.
	    for(Object object : arrayList){
				    	
	    	spanStart 	= Math.min(spanStart, mSpannable.getSpanStart(object));
	    	spanEnd 	= Math.max(spanEnd, mSpannable.getSpanEnd(object));
	    			    	
	    	mSpannable.removeSpan(object);
	    }	
		if(start>spanStart)
			mSpannable.setSpan(makeStyle(style), spanStart, start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		
		if(end<spanEnd)
			mSpannable.setSpan(makeStyle(style), end, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		

		return true;
	}
	
	private boolean separatingSpanGroup(SpanCollision spanCollision, int style){
		/*	If at location of cursor split two spans one ends and the other beginning 
		 *	In this case change style is not required.
		 *  
		 *  Example:
		 *  <underlined>First group</underlined><underlined>Second group</underlined>
		 *  			    		^ user cursor.		*/
		
		if(mSelectionStart != mSelectionEnd)
			return false;
		
		// At a cursor, a same-style span that starts or ends exactly there is re-set with
		// exclusive flags over its same range, so the next typed character falls outside it.
		Object edge = spanCollision.getEdge(makeSpanCastStyle(style));
		
		if(edge != null){
			mSpannable.setSpan(edge, mSpannable.getSpanStart(edge), mSpannable.getSpanEnd(edge), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return true;
		}
		return false;
	}
	
	/**
	 * At a cursor there is no text to style yet, so the span goes to delayedSpans as pending work
	 * for that position. With a selection, the span is set inclusive at both ends and the pending
	 * spans are cleaned.
	 */
	private void makeSpan(DelayedSpans delayedSpans, int style){
		
		if(mSelectionStart == mSelectionEnd){

			Span span = new Span(mSelectionStart, style, makeStyle(style));
			delayedSpans.addSpan(span);
			
		}else{
						
			mSpannable.setSpan(makeStyle(style), mSelectionStart, mSelectionEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			delayedSpans.clean();
		}
	}
	
	/**
	 * Only for a cursor, records one action for the first non-composing platform span of this
	 * style that touches it. MOVE_TO is recorded for an empty span at the cursor. BREAK_AT is
	 * recorded for a span that starts before the cursor and ends at or after it, when the
	 * character before the cursor is not a space. That substring is valid because a span start
	 * below the cursor implies the cursor is at least 1. A selection leaves the list empty.
	 */
	private void setEditableSpan(int style){
		mEditableSpans.clear();		
		if(mSelectionStart == mSelectionEnd){

			Object[] objectAll 		= mSpannable.getSpans(0, mSpannable.length(), Object.class);
				
			for(Object object : objectAll){
				if((mSpannable.getSpanFlags(object) & Spanned.SPAN_COMPOSING) == 0){					    			
					SpanTypeCast matchObject = new SpanTypeCast(object, mSpannable.getSpanFlags(object));
					if(matchObject.isStyleClass()){
						if(getStyleType(matchObject) == style){
						
										
							if(mSpannable.getSpanStart(object) == mSelectionStart &&  mSpannable.getSpanEnd(object) == mSelectionStart){
								
								mEditableSpans.add(new SpanEdit(object, SpanEdit.MOVE_TO, mSelectionStart));				    	
								break;
							}
							else if(mSpannable.getSpanStart(object) < mSelectionStart && mSpannable.getSpanEnd(object) >= mSelectionStart &&
									!mSpannable.toString().substring(mSelectionStart-1, mSelectionStart).equals(" ")){
									
								mEditableSpans.add(new SpanEdit(object, SpanEdit.BREAK_AT, mSelectionStart));								
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Snapshot of the spans intersecting the selection when built; each lookup compares them
	 * against a sample, reads live bounds from the spannable and returns the first hit in getSpans
	 * order.
	 */
	private class SpanCollision {

		private int start 	= 0;
		private int end 	= 0;
		private Spannable spannable;
		Object[] spans;

		SpanCollision(Spannable context, int start, int end){
			spannable 	= context;
			spans 		= spannable.getSpans(start, end, Object.class);
			this.start 	= start;
			this.end 	= end;
		}	
		
		public ArrayList<Object> getOverlapped(SpanTypeCast sample){
			ArrayList<Object> list = new ArrayList<Object>();
			for(Object span : spans){				

				if(sample.isFullMatch(span, spannable.getSpanFlags(span))){
					int spanStart	= spannable.getSpanStart(span);
					int spanEnd		= spannable.getSpanEnd(span);
					if( (spanStart >= start && spanStart <= end) || 
						(spanEnd >= start && spanEnd <= end) ){
						list.add(span);  			    		
					}
				}				    				
			}
			
			return list;
		}
		
		/**
		 * Matches a same-style span whose bounds equal the selection exactly, or one whose bounds
		 * both read -1, as reported for a span no longer attached.
		 */
		public Object getMatch(SpanTypeCast sample){

			for(Object span : spans){

					
				if(sample.isFullMatch(span, spannable.getSpanFlags(span))){
			    	if(spannable.getSpanStart(span) == start && spannable.getSpanEnd(span) == end || 
			    		(spannable.getSpanStart(span) == -1 && spannable.getSpanEnd(span) == -1 ) ){
			    		return span;		    	
			    	}
			    }
			}
				
			return null;
		}

		/**
		 * Both sides must extend past the selection, so a span sharing an edge with it is not
		 * returned.
		 */
		public Object getInside(SpanTypeCast sample){
			
			for(Object span : spans){
				if(sample.isFullMatch(span, spannable.getSpanFlags(span))){
					if( (spannable.getSpanStart(span) < start && spannable.getSpanEnd(span) > end) ){		    				    		
			    		return span;
			    	}
				}
			}		
			return null;
		}
		
		/**
		 * Returns a same-style span sharing either edge with the selection; for a cursor both
		 * tests compare against the same position.
		 */
		public Object getEdge(SpanTypeCast sample){
			for(Object span : spans){

				if(sample.isFullMatch(span, spannable.getSpanFlags(span))){
					if( (spannable.getSpanStart(span) == start || spannable.getSpanEnd(span) == end) ){		    				    		
			    		return span;		    	
			    	}
				}
			}
			return null;
		}
	}
	
	/**
	 * Half-open character range produced by splitSpan.
	 */
	private class Edges {
		public int start = 0;
		public int end 	 = 0;
		
		Edges(int startIndex, int endIndex){
			start 	= startIndex;
			end		= endIndex;
		}		
	}

}
