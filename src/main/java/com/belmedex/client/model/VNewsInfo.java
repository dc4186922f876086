/*
 * Plain data holder for one news item, with no behavior.
 */
package com.belmedex.client.model;

import java.util.Date;

public class VNewsInfo {
    public Date date;
    public String url;
    public String title;
    public String teaser;
    public Integer id;

}
