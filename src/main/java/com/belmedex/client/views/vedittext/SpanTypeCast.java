/*
 * Wraps a span with its flags so spans can be compared by formatting kind, and converts an
 * Editable's spans into SpanElement records. Two spans match when their classes are identical and
 * neither is composing. StyleSpans must also agree on typeface style, while the other known kinds
 * match on class alone. getSpanElements borrows SpanModification only for its class-to-code
 * mapping.
 */
package com.belmedex.client.views.vedittext;

import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;

class SpanTypeCast {
	
	private Object mSpan;
	private int mFlags;
	
	SpanTypeCast(Object span, int flags){
		mSpan 	= span;
		mFlags  = flags;
	}

	/**
	 * True when the span's fully qualified class name lies in android.text.style, judged from the
	 * class-name text, so span classes declared in other packages return false.
	 */
	public boolean isStyleClass(){
		return mSpan.getClass().toString().contains("class android.text.style.");
	}
	
	public StyleSpan getClassStyleSpan(){
		if(mSpan instanceof StyleSpan)
			return (StyleSpan)mSpan;
		else
			return null;
	}
	
	public UnderlineSpan getClassStyleUnderline(){
		if(mSpan instanceof UnderlineSpan)
			return (UnderlineSpan)mSpan;
		else
			return null;		
	}
	
	public StrikethroughSpan getClassStyleStrikethrough(){
		if(mSpan instanceof StrikethroughSpan)
			return (StrikethroughSpan)mSpan;
		else
			return null;		
	}
	
	public URLSpan getClassStyleUrl(){
		if(mSpan instanceof URLSpan)
			return (URLSpan)mSpan;
		else
			return null;		
	}
	
	public ImageSpan getClassStyleImage(){
		if(mSpan instanceof ImageSpan)
			return (ImageSpan)mSpan;
		else
			return null;		
	}
	
	/**
	 * Exact class equality comes first, so a subclass never matches its parent. Composing spans
	 * are excluded on either side, so input-method spans never count as formatting. A class with
	 * no check below, such as ForegroundColorSpan, never matches even itself.
	 */
	public boolean isFullMatch(Object span, int flags){
		if(isClassMatch(span)){
			
			if((flags & Spanned.SPAN_COMPOSING) != 0 || (mFlags & Spanned.SPAN_COMPOSING) != 0)
				return false;
			
			SpanTypeCast spanTypeCast = new SpanTypeCast(span, flags);
			if(isMatchesStyleSpan(spanTypeCast)){
				return true;
			}
			else if(isMatchesUnderline(spanTypeCast)){
				return true;
			}
			else if(isMatchesStrikethrough(spanTypeCast)){
				return true;
			}
			else if(isMatchesUrl(spanTypeCast)){
				return true;
			}
			else if(isMatchesImage(spanTypeCast)){
				return true;
			}
		}
		return false;
	}
	
	private boolean isClassMatch(Object object){

		if(mSpan.getClass().equals(object.getClass()))
			return true;
		else 
			return false;
	}
	
	/**
	 * Both must be StyleSpans with the same typeface style, so BOLD never matches ITALIC.
	 */
	private boolean isMatchesStyleSpan(SpanTypeCast spanTypeCast){
		
		StyleSpan currentSpanStyle = getClassStyleSpan();
		StyleSpan matchSpanStyle = spanTypeCast.getClassStyleSpan();
		
		if(currentSpanStyle != null && matchSpanStyle != null ){

			if(currentSpanStyle.getStyle() == matchSpanStyle.getStyle()){
				return true;
			}else{
				return  false;
			}
		}
		return false;
	}
	
	private boolean isMatchesUnderline(SpanTypeCast spanTypeCast){
		
		UnderlineSpan currentSpanStyle 	= getClassStyleUnderline();
		UnderlineSpan matchSpanStyle 	= spanTypeCast.getClassStyleUnderline();
		
		if(currentSpanStyle != null && matchSpanStyle != null)
				return true;
		return  false;
	}
	
	private boolean isMatchesStrikethrough(SpanTypeCast spanTypeCast){
		
		StrikethroughSpan currentSpanStyle 	= getClassStyleStrikethrough();
		StrikethroughSpan matchSpanStyle 	= spanTypeCast.getClassStyleStrikethrough();
		
		if(currentSpanStyle != null && matchSpanStyle != null)
			return true;
		return  false;
	}
	
	/**
	 * URLs are compared by class only, so links to different addresses still match.
	 */
	private boolean isMatchesUrl(SpanTypeCast spanTypeCast){
		
		URLSpan currentSpanStyle 	= getClassStyleUrl();
		URLSpan matchSpanStyle 	= spanTypeCast.getClassStyleUrl();
		
		if(currentSpanStyle != null && matchSpanStyle != null)
			return true;
		return  false;
	}
	
	/**
	 * Images match whatever drawable they show.
	 */
	private boolean isMatchesImage(SpanTypeCast spanTypeCast){
		
		ImageSpan currentSpanStyle 	= getClassStyleImage();
		ImageSpan matchSpanStyle 	= spanTypeCast.getClassStyleImage();
		
		if(currentSpanStyle != null && matchSpanStyle != null)
			return true;
		return  false;
	}
	
	/**
	 * Skips non-platform, empty and composing spans. Platform spans that getStyleType does not
	 * recognize are still added, with style 0 and an empty url. A null context is enough here
	 * because getStyleType never reads it.
	 */
	public static ArrayList<SpanElement> getSpanElements(Editable edittable){		
		ArrayList<SpanElement> spanElements = new ArrayList<SpanElement>();		
		
		Object[] spans 		= edittable.getSpans(0, edittable.length(), Object.class);
		SpanModification spanModification = new SpanModification(edittable, null, 0, 0);
		
		for(Object span : spans){
			
			SpanTypeCast spanTypeCast = new SpanTypeCast(span, edittable.getSpanFlags(span));    		    		
    		if(!spanTypeCast.isStyleClass() || edittable.getSpanEnd(span) - edittable.getSpanStart(span) == 0 
    				|| (edittable.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0 )
    			continue;
    		
    		int style = spanModification.getStyleType(spanTypeCast);
    		String url = "";
    		if( style == SpanModification.STYLE_URL )
    			url 	 	= spanTypeCast.getClassStyleUrl().getURL();
    		    		    		
    		spanElements.add(new SpanElement(edittable.getSpanStart(span), edittable.getSpanEnd(span), style, url));
			
		}
		
		return spanElements;	
	}
	
	
}
