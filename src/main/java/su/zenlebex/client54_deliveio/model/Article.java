/*
 * Adapts a generic Contact database row into an article by storing each article field in an
 * unrelated Contact column. The second constructor keeps the caller's row, so every setter here
 * writes straight into that object. toJson and fromJson translate between those columns and the
 * id, title, timestamp, priority, text and pushId keys. Neither JSON method reads or writes the
 * checked flag. The ordering comparator and getFormattedDate both read the timestamp column as a
 * decimal string of epoch milliseconds.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;

import app.db.entity.Contact;
import app.util2.AppUtils;
import app.util2.LogUtils;
import app.util2.ParcelableCreatorFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a Contact row and reuses its columns: title in name, timestamp in email, priority in
 * status, text in phone, push id in address, and the checked (read) flag in active.
 */
public class Article extends Model<Contact> {
    public static final Parcelable.Creator<Article> CREATOR = new ParcelableCreatorFactory().createCreator(Article.class);

    // Orders by the active flag, then by priority (descending), then by timestamp (newest first).
    public static Comparator ordering = new Comparator() {
        public int compareArticles(Article article1, Article article2) {
            int result = 0;
            // Boolean.compare puts false before true, so unchecked articles come first.
            result = Boolean.compare(article1.data.active, article2.data.active);
            if (result != 0) return result;

            // The arguments are swapped to give descending priority. Example: priorities 5 and 2
            // with the same checked flag put 5 first.
            result = Integer.compare(article2.data.status, article1.data.status);
            if (result != 0) return result;

            // A blank timestamp counts as 0, so among articles with the same flag and priority an
            // undated one sorts after every dated one. Non-blank values are expected to be decimal
            // millisecond strings.
            long time1 = AppUtils.isBlank(article1.data.email) ? 0 : Long.parseLong(article1.data.email);
            long time2 = AppUtils.isBlank(article2.data.email) ? 0 : Long.parseLong(article2.data.email);
            return Long.compare(time2, time1);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareArticles((Article)o1, (Article)o2);
        }
    };


    /**
     * Builds a fresh row; text, pushId and the checked flag keep the Contact defaults.
     */
    public Article(Integer id, String title, String timestamp, int priority) {
        data = new Contact();
        data.recordId = id;
        data.name = title;
        data.email = timestamp;
        data.status = priority;
    }

    /**
     * Keeps a reference to the given row rather than a copy, so changes made through this article
     * appear in the caller's Contact.
     */
    public Article(Contact contact) {
        super();
        data = contact;
    }

    @Override
    public JSONObject toJson() {
        // JSONObject.put with a null value drops the key, so a null id, title or timestamp leaves
        // that key out. text and pushId are also left out when blank.
        JSONObject json = new JSONObject();
        try {
            json.put("id", data.recordId);
            json.put("title", data.name);
            json.put("timestamp", data.email);
            json.put("priority", data.status);
            if (!AppUtils.isBlank(data.phone)) {
                json.put("text", data.phone);
            }
            if (!AppUtils.isBlank(data.address)) {
                json.put("pushId", data.address);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    @Override
    public void fromJson(JSONObject json) {
        try {
            // Each key is applied only when it is present and not null, so fields missing from the
            // JSON keep their current values. A value of the wrong type throws JSONException,
            // which stops parsing and leaves the later keys unread.
            if (json.has("id") && !json.isNull("id")) {
                setId(json.getInt("id"));
            }
            if (json.has("title") && !json.isNull("title")) {
                setTitle(json.getString("title"));
            }
            if (json.has("timestamp") && !json.isNull("timestamp")) {
                setTimestamp(json.getString("timestamp"));
            }
            if (json.has("priority") && !json.isNull("priority")) {
                setPriority(json.getInt("priority"));
            }
            if (json.has("text") && !json.isNull("text")) {
                setText(json.getString("text"));
            }
            if (json.has("pushId") && !json.isNull("pushId")) {
                setPushId(json.getString("pushId"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean equals(Object o) {
        // Equality depends only on the id, and this article's id must be non-null because equals
        // is called on it.
        if (o instanceof Article) {
            return getId().equals(((Article) o).getId());
        }
        return false;
    }

    public String getFormattedDate() {
        // Puts day.month on the first line and hour:minute on the second; for example 1 March
        // 14:05 gives "01.03\n14:05". A blank or non-numeric timestamp shows the current time
        // instead of failing.
        DateFormat formatter = new SimpleDateFormat("dd.MM\nHH:mm", Locale.GERMAN);
        if (!AppUtils.isBlank(data.email)) {
            try {
                return formatter.format(new Date(Long.valueOf(data.email)));
            } catch (NumberFormatException e) {
                LogUtils.logWarning("article", "Article date format exception: " + e.getMessage());
                return formatter.format(new Date());
            }
        } else {
            return formatter.format(new Date());
        }
    }

    public void setPriority(int priority) {
        data.status = priority;
    }

    public Integer getId() { return data.recordId; }
    public Boolean isChecked() { return data.active; }
    public String getTitle() { return data.name; }
    public String getText() { return data.phone; }
    public void setText(String text) { data.phone = text; }
    public void setId(Integer id) { data.recordId = id; }
    public void setTitle(String title) { data.name = title; }
    public void setTimestamp(String timestamp) { data.email = timestamp; }
    public void setPushId(String pushId) { data.address = pushId; }
}
