/*
 * Converts the XML movie list into Enigma2Movie objects and delivers them through a
 * MovieListResponseListener. parse walks the root element's children named e2movie and reads each
 * one's text fields with the base-class helpers. It turns time and file size into longs with
 * getLong and derives an end time from the start time plus the length text. Caught parse errors
 * and NullPointerException give a parser-failure response, and noConnection gives a no-connection
 * one.
 */
package com.cyrovik.enigma2recordplugin.enigma2.result;

import android.content.Context;

import com.cyrovik.enigma2recordplugin.Enigma2Movie;
import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.connect.response.MovieListResponse;
import com.cyrovik.enigma2recordplugin.connect.response.MovieListResponseListener;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponse;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Deprecated
public class MovieListResultHandler extends BasicResultHandler {



    private MovieListResponseListener responseListener;

    public MovieListResultHandler(final Context context, final MovieListResponseListener responseListener){
        super(context);
        this.responseListener = responseListener;
    }

    @Override
    public void parse(String result) {
        MovieListResponse movieListResponse;
        try {
            final List<Enigma2Movie> movieList = new ArrayList<Enigma2Movie>();
            final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            final Document doc = builder.parse(new InputSource(new StringReader(result)));

            // Only the root's direct children are scanned. The name test is an exact,
            // case-sensitive equals, unlike getChild's case-insensitive lookup of the fields
            // inside each movie.
            Node movie = doc.getFirstChild().getFirstChild();
            while (movie != null) {
                if(movie.getNodeName().equals("e2movie")){
                    // Missing fields become empty strings, so a missing e2time or e2filesize
                    // becomes 0 through getLong.
                    final String title = getTextFromChild(movie,"e2title");
                    final String description = getTextFromChild(movie,"e2description");
                    final String descriptionExtended = getTextFromChild(movie,"e2descriptionextended");
                    final String service = getTextFromChild(movie,"e2servicename");
                    final long time = getLong(getTextFromChild(movie,"e2time"));
                    final String length = getTextFromChild(movie,"e2length");
                    final long filesize = getLong(getTextFromChild(movie,"e2filesize"));
                    final String filename = getTextFromChild(movie,"e2filename");
                    // If getEndTime cannot read the length, the end time is -1, but the movie is
                    // still added to the list.
                    final long timeEnd = getEndTime(time,length);
                    final Enigma2Movie enigma2Movie = new Enigma2Movie(title,description,descriptionExtended,service,filename,time,filesize,length,timeEnd ,-1);
                    movieList.add(enigma2Movie);
                }
                movie = movie.getNextSibling();
            }
            movieListResponse = new MovieListResponse(SimpleResponse.TYPE_SUCCESSFUL,null,movieList);

        } catch (final ParserConfigurationException | NullPointerException
                | SAXException | IOException e) {
            Log_.dataThrowable(e, context);
            e.printStackTrace();
            movieListResponse = new MovieListResponse(SimpleResponse.TYPE_FAILURE_PARSER,"",null);

        }
        responseListener.response(movieListResponse);
    }

    // Adds a length of the form "[h:]m:s" to the start time; times in seconds, -1 if the length can't be parsed
    private long getEndTime(final long timeStart, final String length){
        // i0 is the first colon and i1 the second, or -1 when absent. "1:02:03" gives i0=1 and
        // i1=4, so hour 1, minute 2, second 3. "45:30" has no second colon, so hour 0, minute 45,
        // second 30.
        int i0 = length.indexOf(":");
        int i1 = length.indexOf(":",i0+1);
        final int hour;
        final int minute;
        final int second;
        try {
            if (i1 < 0){
                hour=0;
                minute=Integer.valueOf(length.substring(0, i0));
                second=Integer.valueOf(length.substring(i0+1));
            }else{
                hour = Integer.valueOf(length.substring(0,i0));
                minute = Integer.valueOf(length.substring(i0+1,i1));
                second = Integer.valueOf(length.substring(i1+1));
            }
        }catch (NumberFormatException | StringIndexOutOfBoundsException e){
            // Text with no colon, including the empty string from a missing e2length, makes
            // substring(0, -1) throw StringIndexOutOfBoundsException. A third colon leaves a colon
            // in the seconds part and causes NumberFormatException. Both cases are logged and
            // return -1.
            Log_.dataThrowable(e,context);
            e.printStackTrace();
            return -1;
        }

        final Calendar calendar = Calendar.getInstance();
        // The start time goes from seconds to milliseconds and back after the parts are added.
        // With no time-zone transition in between, a start of 1000 with "1:02:03" adds 3723
        // seconds and returns 4723.
        calendar.setTimeInMillis(timeStart * 1000);
        calendar.add(Calendar.HOUR_OF_DAY,hour);
        calendar.add(Calendar.MINUTE,minute);
        calendar.add(Calendar.SECOND,second);

        return calendar.getTimeInMillis() / 1000;

    }

    @Override
    public void noConnection() {
        final MovieListResponse movieListResponse = new MovieListResponse(SimpleResponse.TYPE_NO_CONNECTION,null,null);
        responseListener.response(movieListResponse);
    }
}
