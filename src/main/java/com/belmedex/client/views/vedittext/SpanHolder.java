/*
 * Keeps a plain-text copy of an editor's contents plus a list of style ranges, each a start, end,
 * style type, editable flag and url, separate from the Android spans themselves. extractSpans
 * reads style spans out of an Editable into that list and merges same-type overlaps; applySpans
 * strips style spans from an Editable and redraws the stored ranges through SpanModification.
 * Between the two, applyNewText moves and clips ranges as the text changes, and insertText and
 * insertUrl route their edits through it. A style toggled at a bare caret is kept as a BreakSpan
 * (a split point in an existing range) or a DelayedSpan (a pending style), used by the next
 * length-changing edit and then cleared.
 */
package com.belmedex.client.views.vedittext;

import android.text.Editable;
import android.text.Spanned;

import java.util.ArrayList;

public class SpanHolder {

	/**
	 * Character offsets into mEditableText; applySpans only redraws entries with 0 <= start < end
	 * <= text length.
	 */
	private ArrayList<SpanObject> mSpanObjects;
	/**
	 * Pending split points for ranges, matched to their range by hashCode.
	 */
	private ArrayList<BreakSpan> mBreakSpans;
	/**
	 * Styles switched on at a caret with no text yet; applyDelayedSpans turns them into ranges
	 * once text is typed after them.
	 */
	private ArrayList<DelayedSpan> mDelayedSpans;
	private String mEditableText;

	public SpanHolder(){
		mSpanObjects= new ArrayList<SpanObject>();
		mBreakSpans= new ArrayList<BreakSpan>();
		mDelayedSpans= new ArrayList<DelayedSpan>();
		mEditableText="";
	};

	public boolean isEmpty(){
		return mEditableText.isEmpty();
	}

	public String getText(){
		return mEditableText;
	}

	/**
	 * Rebuilds the range list but leaves break and delayed spans alone. Composing spans, non-style
	 * spans, type 0 and emoticons are skipped, and url spans are kept only when isCustomUrl
	 * accepts their text and url.
	 */
	public void extractSpans(Editor edit, Editable text){
		Object[] spans= text.getSpans(0, text.length(), Object.class);
		mSpanObjects.clear();
		mEditableText= text.toString();
		int i=0;
		for ( Object span: spans ){
			SpanTypeCast type= getStyleSpan(span, text);
			if( type == null )
				continue;
			int styleType= Editor.getStyleType(type);
			if( styleType == 0 || styleType == SpanModification.STYLE_EMOTICON ){
				continue;
			}
			String url="";
			if( styleType == SpanModification.STYLE_URL){
				// The count is checked before it is incremented, so at most MAX_LINKS + 1 url spans are
				// kept.
				if( i>Editor.MAX_LINKS || !edit.isCustomUrl(text.toString().substring(text.getSpanStart(span), text.getSpanEnd(span)), type.getClassStyleUrl().getURL()) )
					continue;
				i++;
				url= type.getClassStyleUrl().getURL();
			}
			// Only url entries are stored with editable false, which changes how applyNewText
			// moves their edges.
			mSpanObjects.add(new SpanObject(text.getSpanStart(span), text.getSpanEnd(span), styleType,(styleType!=SpanModification.STYLE_URL), url));
		}
		removeOverlappedSpans();
	};

	/**
	 * Old style spans are removed first so the stored ranges are not layered over stale ones.
	 */
	public void applySpans(Editable text, Editor edit){
		int length= text.length();
		Object[] spans= text.getSpans(0, length, Object.class);
		for( Object o: spans ){
			SpanTypeCast Span= new SpanTypeCast(o, text.getSpanFlags(o));
			if( Span.isStyleClass() )
				text.removeSpan(o);
		}
		SpanModification modificator= new SpanModification(edit);
		for( SpanObject object: mSpanObjects ){
			if( object.start>=0 && object.start<=text.length() && object.start< object.end && object.end<=text.length() )
				 modificator.applyStyleForRange(object.type, object.start, object.end, object.url);
		}
	}

	/**
	 * Example: "abc" with an editable range [1,3); inserting "X" at 1 gives "aXbc" with
	 * inputPosition 2 and delta 1. begin is 1, start stays 1, end + 1 >= 2 so end becomes 4, and
	 * the range now covers "Xbc".
	 */
	public void applyNewText(String newString, int inputPosition, String input) {
		int delta= newString.length()-mEditableText.length();
		// Equal lengths or an unknown position replace the text without moving any range.
		if( mEditableText.length()== newString.length() || inputPosition== -1 ){
			if( delta>=0 && inputPosition>-1 )
				applyDelayedSpans(inputPosition);
			mEditableText= newString;
			return;
		}
		// Estimated index where the inserted text begins, used to decide whether a range edge sat
		// inside the changed region.
		int begin= detectBeginInputPosition(newString, input, inputPosition);
		ArrayList<SpanObject> removeObjects= new ArrayList<SpanObject>();
		ArrayList<SpanObject> appendObjects= new ArrayList<SpanObject>();
		for( SpanObject object: mSpanObjects ){
			int length= object.end- object.start;
			if( delta>=0 ){
				if( object.editable ){
					if( object.start>=inputPosition )
						object.start+= delta;
					else if( inputPosition>=object.start && begin<object.start )
						object.start= Math.max(inputPosition, object.start+delta);
					// A range ending at or just before the insertion grows with it, unless a break
					// was recorded for it.
					if( object.end+1>=inputPosition ){
						BreakSpan breakSpan= getBreakSpan(object);
						if( breakSpan == null ){
							object.end+= delta;
							continue;
						}
						// Splits the range at the break index: object keeps the head, and a
						// shifted copy for the tail is added after the loop unless it is empty.
						if( breakSpan.index<=object.end) {
							int index= inputPosition- breakSpan.index;
							SpanObject additionalObject= new SpanObject(object);
							additionalObject.start= breakSpan.index+index+1;
							additionalObject.end+= index;
							if(additionalObject.start<additionalObject.end )
								appendObjects.add(additionalObject);
							object.end= breakSpan.index;
						}
					}else if( inputPosition>=object.end && begin<=object.end )
						object.end= Math.max(inputPosition, object.end+delta);
				}else {
					// For url ranges, typing right after the end does not extend them. Example:
					// [0,4), typing at 4 gives inputPosition 5 and begin 4, so neither branch
					// moves end.
					if( object.start+1>=inputPosition )
						object.start+= delta;
					else if( inputPosition+1>=object.start && begin<object.start )
						object.start= Math.max(inputPosition, object.start+delta);
					if( object.end>inputPosition )
						object.end+= delta;
					else if( inputPosition>=object.end && begin<object.end )
						object.end= Math.max(inputPosition, object.end+delta);
				}
			} else if( delta<0 ){
				if( object.start>inputPosition )
					object.start= Math.max(inputPosition, object.start+delta);
				if( object.end>inputPosition )
					object.end= Math.max(inputPosition, object.end+delta);
			}
			// Clamped to the new text so later substring and span calls stay in bounds.
			object.start= Math.max(0, Math.min(object.start, newString.length()));
			object.end= Math.max(0, Math.min(object.end, newString.length()));
			if( object.end- object.start<=0 ){
				removeObjects.add(object);
				continue;
			}
			// Type 6 entries, the kind insertUrl creates, are dropped when their length changes,
			// so an edit inside a link removes it rather than stretching it.
			if( object.type== 6 ){
				if( length!= object.end- object.start ){
					removeObjects.add(object);
				}
			}
		}
		// Removals and additions wait until the loop ends so mSpanObjects is not modified while
		// iterated.
		for( int j=removeObjects.size()-1; j>=0; j--)
			mSpanObjects.remove(removeObjects.get(j));
		if( delta>0 )
			applyDelayedSpans(inputPosition);
		for( SpanObject object: appendObjects )
			mSpanObjects.add(object);

		// Break and delayed spans last for one edit only.
		clearTemporarySpans();

		mEditableText= newString;
	};

	/**
	 * Tries, in order: the inserted string ending at inputPosition; the old text being a prefix of
	 * the new one; the old text up to its last space being a prefix; otherwise inputPosition minus
	 * the length difference.
	 */
	private int detectBeginInputPosition(String newString, String input, int inputPosition ) {
		if( input!= null && !input.isEmpty() && inputPosition-input.length()>0 && newString.substring(inputPosition-input.length(), inputPosition).equals(input) )
			return inputPosition-input.length();
		if( !mEditableText.isEmpty() ){
			if( mEditableText.length()<newString.length() && newString.indexOf(mEditableText)==0 )
				return mEditableText.length();
			int index= mEditableText.lastIndexOf(" ");
			// With no space, or one only at index 0, the prefix is empty and the edit is taken to
			// follow the old text.
			String substring= mEditableText.substring(0, index>0? index: 0);
			if( substring.isEmpty() || newString.indexOf(substring)==0 )
				return mEditableText.length();
		}
		return (newString.length()> mEditableText.length()) ? (inputPosition- (newString.length()- mEditableText.length())) : (inputPosition- (mEditableText.length()- newString.length()));
	}

	/**
	 * Types 0 and 5 are ignored. After clamping, a non-empty selection toggles a range and an
	 * empty one toggles a caret style.
	 */
	public void applySpan(int type, int start, int end, String url) {
		if( type==0 || type==5 ){
			return;
		}
		end= Math.max(0, Math.min(mEditableText.length(), end));
		start= Math.max(0, Math.min(end, start));
		if( start!=end )
			applySpanForRange(type, start, end, url);
		else
			applySpanForIndex(type, start);
	}

	/**
	 * For a caret, true when it is inside or at an edge of a range with no break there, or when a
	 * delayed span of that type waits at it. For a selection, true on any overlap or containment.
	 */
	public boolean isFormatStatus(int start, int end, int type){
		for( SpanObject object: mSpanObjects){
			if( object.type!= type )
				continue;
			if( start== end){
				if( start>=object.start && start<=object.end ){
					BreakSpan breakSpan= getBreakSpan(object);
					return breakSpan==null || breakSpan.index!= start;
				}
				continue;
			}
			if( start> object.start && start< object.end || end> object.start && end< object.end )
				return true;
			if( object.start>start && object.start< end || object.end>start && object.end< end )
				return true;
			if( start>= object.start && end<= object.end )
				return true;
		}
		if( start== end )
			for( DelayedSpan span: mDelayedSpans )
				if( span.type== type && start== span.start )
					return true;
		return false;
	}

	public void clearTemporarySpans(){
		mDelayedSpans.clear();
		mBreakSpans.clear();
	}

	/**
	 * Returns "" when title or url is empty, else the inserted title, possibly with a leading
	 * space. Example: "see" with the caret at 3 and title "docs" becomes "see docs" with a type 6
	 * range [4,8) that excludes the added space. With 50 type 6 entries, text is inserted but no
	 * link is made.
	 */
	public String insertUrl(String title, String url, int start, int end) {
		if((title.isEmpty() || url.isEmpty())) return "";
		if( start!=end )
			applyNewText( new StringBuilder(mEditableText).delete(start, end).toString(), start, null);
		int replaceSpace=0;
		if( start>0 && mEditableText.charAt(start-1) != ' ' && title.charAt(0)!=' ' ){
			replaceSpace=1;
			title= " "+title;
		}
		// The earlier delete may have shortened the text, so start is clamped again.
		start= Math.max(0, Math.min(mEditableText.length(), start));
		applyNewText( new StringBuilder(mEditableText).insert(start, title).toString(), start+ title.length(), title);
		int count= 0;
		for( SpanObject object : mSpanObjects ){
			if( object.type== 6 )
				count++;
		}
		if( count>=50 )
			return title;
		SpanObject object= new SpanObject(start+replaceSpace, start+ title.length(), 6, false, url);
		ArrayList<SpanObject> removeObjects= new ArrayList<SpanObject>();
		// Existing type 6 ranges that strictly contain the new link's start are replaced by it.
		for( SpanObject span : mSpanObjects ){
			if( span.type!= object.type || object.start<=span.start || object.start>=span.end )
				continue;
			removeObjects.add(span);
		}
		for( SpanObject removeObject: removeObjects )
			mSpanObjects.remove(removeObject);
		mSpanObjects.add(object);

		return title;
	}

	/**
	 * Same delete-then-insert path as insertUrl, with no span added.
	 */
	public void insertText(String text, int start, int end) {
		if( text.isEmpty()) return;
		if( start!=end )
			applyNewText( new StringBuilder(mEditableText).delete(start, end).toString(), start, null);
		start= Math.max(0, Math.min(mEditableText.length(), start));
		applyNewText( new StringBuilder(mEditableText).insert(start, text).toString(), start+ text.length(), text);
	}

	public void clear() {
		mSpanObjects.clear();
		mBreakSpans.clear();
		mDelayedSpans.clear();
		mEditableText="";
	}

	/**
	 * Removes only the first url entry whose exact bounds and text match; returning at once also
	 * stops iteration after the removal.
	 */
	public void removeUrlSpan( String url, int start, int end ){
		for( SpanObject span: mSpanObjects ){
			if( span.start==start && span.end==end && span.type == SpanModification.STYLE_URL && mEditableText.substring(span.start, span.end).equals(url)){
				mSpanObjects.remove(span);
				return;
			}
		}
	}

	private SpanTypeCast getStyleSpan(Object span, Editable text){
		int flag= text.getSpanFlags(span);
		// Spans still being composed by the input method are left out.
		if( (flag & Spanned.SPAN_COMPOSING) != 0 ) return null;
		SpanTypeCast type= new SpanTypeCast(span, flag);
		if( !type.isStyleClass() ) return null;
		return type;
	}

	/**
	 * Each pass finds the first entry with same-type overlaps, adds an entry covering their union
	 * and removes the overlapping ones, then restarts because the list changed. It ends when a
	 * full pass finds no overlaps.
	 */
	private void removeOverlappedSpans(){
		ArrayList<SpanObject> result= new ArrayList<SpanObject>();
		ArrayList<SpanObject> remove= new ArrayList<SpanObject>();
		do {
			result.clear();
			remove.clear();
			for( SpanObject object: mSpanObjects ) {
				result= getOverlappedSpans(object);
				if( result.isEmpty()) continue;
				int start= object.start;
				int end= object.end;
				for( SpanObject ov: result) {
					start= Math.min(ov.start, start);
					end= Math.max(ov.end, end);
					remove.add(ov);
				}
				if( start<0 || end<0 ) remove.add(object);
				else mSpanObjects.add(new SpanObject(start, end, object.type, object.editable, object.url));
				break;
			}
			for( SpanObject object: remove) mSpanObjects.remove(object);
		} while( !result.isEmpty() );
	}

	/**
	 * Reports same-type entries with an endpoint strictly inside span; ranges that only touch or
	 * coincide are not reported. SpanObject does not override hashCode, so the check skips span
	 * itself.
	 */
	private ArrayList<SpanObject> getOverlappedSpans(SpanObject span){
		ArrayList<SpanObject> object= new ArrayList<SpanObject>();
		for( SpanObject sp: mSpanObjects )
			if( sp.hashCode() != span.hashCode() && sp.type== span.type )
				if( ( sp.start> span.start && sp.start< span.end ) || ( sp.end> span.start && sp.end< span.end ) )
					object.add(sp);
		return object;
	}

	private boolean isBreakSpan(SpanObject span){
		for( BreakSpan br: mBreakSpans )
			if( br.breakSpan.hashCode() == span.hashCode() )
				return true;
		return false;
	}

	private BreakSpan getBreakSpan(SpanObject span){
		for( BreakSpan br: mBreakSpans )
			if( br.breakSpan.hashCode() == span.hashCode() )
				return br;
		return null;
	}

	private boolean removeBreakSpan(SpanObject span){
		for( BreakSpan br: mBreakSpans )
			if( br.breakSpan.hashCode() == span.hashCode() ) {
				mBreakSpans.remove(br);
				return true;
			}
		return false;
	}

	/**
	 * Example: an existing [2,8) and a request [4,6) of the same type leave [2,4) and [6,8). Only
	 * when no same-type range meets the selection is a new editable range added, and only then is
	 * url used.
	 */
	private void applySpanForRange(int type, int start, int end, String url){
		ArrayList<SpanObject> resultList= new ArrayList<SpanObject>();
		for( SpanObject span: mSpanObjects ){
			if( span.type!= type )
				continue;
			if( (start>= span.start && end<= span.end) || (start> span.start && start< span.end ) || (end> span.start && end< span.end) || ( span.start>=start && span.end<=end) )
				resultList.add(span);
		}
		if( resultList.isEmpty() )
			mSpanObjects.add(new SpanObject(start, end, type, true, url));
		for( SpanObject span: resultList ){
			if( span.start< start && span.end- start>0 ){
				SpanObject left= new SpanObject(span);
				left.end= start;
				mSpanObjects.add(left);
			}
			if( span.end> end && end- span.start>0 ){
				SpanObject right= new SpanObject(span);
				right.start= end;
				mSpanObjects.add(right);
			}
			mSpanObjects.remove(span);
		}
	}

	/**
	 * Toggles at a caret. A matching delayed span is cancelled; otherwise every same-type range
	 * containing index gets a break, and ranges that already had one lose it. If no range was
	 * affected, a delayed span is added.
	 */
	private void applySpanForIndex(int type, int index){
		ArrayList<DelayedSpan> resultList= new ArrayList<DelayedSpan>();
		for( DelayedSpan span: mDelayedSpans ){
			if( span.type!= type || span.start!=index )
				continue;
			resultList.add(span);
		}
		if( resultList.isEmpty() ){
			boolean removed= false;
			for( SpanObject span: mSpanObjects ){
				if( span.type!= type )
					continue;
				if( !isBreakSpan(span) ){
					if( index>=span.start && index<=span.end ) {
						mBreakSpans.add(new BreakSpan(index, span));
						removed= true;
					}
				} else if( removeBreakSpan(span) )
					removed= true;
			}
			if( !removed )
				mDelayedSpans.add(new DelayedSpan(index, type));
		}
		for( DelayedSpan span: resultList )
			mDelayedSpans.remove(span);
	}

	/**
	 * Example: a delayed span at 3 followed by typing "ab" gives position 5 and a new range [3,5).
	 */
	private void applyDelayedSpans(int position){
		for( DelayedSpan span: mDelayedSpans){
			if( span.start< position ){
				mSpanObjects.add(new SpanObject(span.start, position, span.type, true, ""));
			}
		}
	}

	/**
	 * Its fields are public and changed in place by applyNewText and the split logic.
	 */
	public class SpanObject {
		public int start;
		public int end;
		public int type;
		public boolean editable;
		public String url;

		public SpanObject(int starting, int ending, int spanType, boolean editable, String url) {
			this.start= starting;
			this.end= ending;
			this.type= spanType;
			this.editable= editable;
			this.url= url;
		}

		/**
		 * Used to create split halves that keep type, editable flag and url.
		 */
		public SpanObject(SpanObject copy){
			this.start= copy.start;
			this.end= copy.end;
			this.type= copy.type;
			this.editable= copy.editable;
			this.url= copy.url;
		}
	}

	/**
	 * Marks where breakSpan should be split at the next insertion.
	 */
	public class BreakSpan{
		public int index= 0;
		public SpanObject breakSpan;

		public BreakSpan(int index, SpanObject breakSpan ) {
			this.index= index;
			this.breakSpan= breakSpan;
		}
	}

	/**
	 * A style waiting at start for text to be typed.
	 */
	public class DelayedSpan{
		public int start;
		public int type;

		public DelayedSpan(int start, int type) {
			this.start= start;
			this.type= type;
		}
	}
}
