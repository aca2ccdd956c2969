/*
 * Holds one contact from the server. The created and modified values arrive as "yyyy-MM-dd
 * HH:mm:ss" strings, and the String setters parse them into Dates and pass them to the Date
 * setters.
 */
package com.ey.apps.android.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ContactItem {
    private static SimpleDateFormat sDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public int id;
    public String name;
    public String position;
    public String region;
    public String email;
    public String phonenumber;
    private Date mCreated;
    private Date mModified;

    public ContactItem() {

    }

    /**
     * On a parse error the stack trace is printed and the old value is kept, which is null for a
     * new item; setModified behaves the same.
     */
    public void setCreated(String created) {
        try {
            setCreated(sDateTimeFormat.parse(created));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setCreated(Date created) {
        this.mCreated = created;
    }

    public Date getCreated() {
        return mCreated;
    }

    public void setModified(String modified) {
        try {
            setModified(sDateTimeFormat.parse(modified));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setModified(Date modified) {
        this.mModified = modified;
    }

    public Date getModified() {
        return mModified;
    }
}
