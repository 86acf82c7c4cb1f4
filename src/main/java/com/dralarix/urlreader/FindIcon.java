package com.dralarix.urlreader;

import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tries four icon sources in turn: a link tag in the page, favicon.ico beside the page path,
 * favicon.ico at the host root, then the root URL with www as the first host label.
 */
class FindIcon {
    private static final String TAG = "FindIcon";
    /**
     * Set by urlExists to the last URL that answered 2xx, so after redirects it holds the final
     * location rather than the one asked for.
     */
    private String newURL = "";

    /**
     * Find an Icon for the link specified in sURL.
     *
     * @param sURL URL to find icon for.
     * @return URL of the icon bitmap.
     */
    String findIcon(String sURL) {
        String iconURL = getUrlFromLink(sURL);
        // If we found a link but can't find a valid url.
        // Go to Step 2
        if ((iconURL == null) || !urlExists(iconURL)) {
            // try favicon.ico
            iconURL = getFaviconURL(sURL);
            if (!urlExists(iconURL)) {
                // Try Root
                iconURL = getRootFaviconURL(sURL);
                if (!urlExists(iconURL)) {
                    // Try with www in host.
                    iconURL = getRootWWWURL(iconURL);
                    if (!urlExists(iconURL)) {
                        iconURL = null;
                    }
                }
            }
            if (iconURL != null) {
                // Prefer the URL that actually answered, which may differ from iconURL after a
                // redirect.
                if (!newURL.isEmpty()) { iconURL = newURL; }
                setBitmap(iconURL);
            }
        }
        if ((iconURL != null) && !newURL.isEmpty()) {
            return newURL;
        } else {
            return iconURL;
        }
    }

    /**
     * Attempt to find a root icon.
     *
     * @param sURL URL to search.
     * @return URL of root icon.
     */
    String findRootIcon(String sURL) {

        // Only the www form of the root favicon URL is checked and stored.
        String iconURL = getRootFaviconURL(sURL);
        iconURL = getRootWWWURL(iconURL);
        if (urlExists(iconURL)) {
            setBitmap(iconURL);
            return iconURL;
        } else {
            return null;
        }
    }

    /**
     * Create a favicon.ico string from the sURL.
     *
     * @param sURL Where to start URL for favicon.
     * @return the resulting string. null if errors.
     */
    private String getFaviconURL(String sURL) {
        if (sURL == null)
            return null;

        int pos = sURL.indexOf("//");
        if (pos == -1)
            return null;

        String temp = sURL.substring(pos + 2);
        pos = temp.lastIndexOf('/');
        if (pos == -1)
            return null;

        return sURL.substring(0, pos + sURL.indexOf("//") + 2) + "/favicon.ico";
    }

    /**
     * Get the Root URL for favicon.ico
     *
     * @param sURL URL to search.
     * @return Results of search. if error return null
     */
    private String getRootFaviconURL(String sURL) {
        String tURL = getRootURL(sURL);

        if (tURL == null) return null;

        if (tURL.toLowerCase().endsWith("/favicon.ico")) {
            return tURL;
        }

        return tURL + "/favicon.ico";
    }


    /**
     * Get the root of the URL
     *
     * @param sURL URL to get the root.
     * @return the root of the URL. null if it has no "//".
     */
    private String getRootURL(String sURL) {

        if (sURL == null)
            return null;

        int pos = sURL.indexOf("//");

        if (pos == -1) return null;

        pos = sURL.substring(pos + 2).indexOf('/');

        if (pos == -1) {
            // No path after the host: the URL is its own root.
            return sURL;
        } else {
            return sURL.substring(0, pos + sURL.indexOf("//") + 2);
        }
    }

    /**
     * Root url add www prefix to host.
     *
     * @param sURL url to process.
     * @return processed url with www prefix. return null if errors.
     */
    private String getRootWWWURL(String sURL) {
        // After a favicon.ico has been created, attempt to insert www
        // in the url.
        if (sURL == null)
            return null;

        int pos = sURL.indexOf("//");
        if (pos == -1)
            return null;

        pos = sURL.indexOf('.');
        if (pos == -1)
            return null;

        // A host of two labels, such as example.com, has no label to give up: www goes in front.
        int start = sURL.indexOf("//") + 2;
        int hostEnd = sURL.indexOf('/', start);
        int next = sURL.indexOf('.', pos + 1);
        if (hostEnd != -1 && pos < hostEnd && (next == -1 || next > hostEnd))
            return sURL.substring(0, start) + "www." + sURL.substring(start);

        return sURL.substring(0, sURL.indexOf("//") + 2) + "www" + sURL.substring(pos);
    }


    /**
     * Shared by getUrlFromLink and urlExists and reset on any non-redirect reply. The check allows
     * counts 0 to 5, so at most six hops are followed.
     */
    private char redirectCount = 0;

    /**
     * Get a possible URL of the "link rel" tag that provides the image
     * associated with the sURL.
     *
     * @param sURL URL to search.
     * @return url of header. null if nothing found or error.
     */
    private String getUrlFromLink(String sURL) {
        // Check for existence of a link that provides an icon for the page.

        if (sURL == null) {
            return null;
        }

        try {
            URL url = new URL(sURL);
            String protocol = url.getProtocol();
            if (!protocol.equalsIgnoreCase("http") && !protocol.equalsIgnoreCase("https")) {
                return null;
            }

            HttpURLConnection urlconnection = (HttpURLConnection) url.openConnection();
            urlconnection.setInstanceFollowRedirects(false); // We do it on our own.
            urlconnection.setRequestMethod("GET");
            urlconnection.setConnectTimeout(5000);
            urlconnection.setRequestProperty("Accept-Encoding", "");
            // Stays 0 if the request throws, which matches neither range below, so the result is
            // null.
            int respCode = 0;
            try {
                respCode = urlconnection.getResponseCode();
            } catch (Exception e) {
                GlobalApp.log(TAG, 1, e.getMessage());
            }
            if ((respCode >= 301 && respCode <= 303) && redirectCount <= 5) {
                String stURL = urlconnection.getHeaderField("Location");
                if (stURL == null) {
                    return null;
                }
                redirectCount++;
                // A relative Location cannot be parsed by URL, and the resulting IOException ends
                // up returning null.
                return getUrlFromLink(stURL);
            } else {
                redirectCount = 0;
            }

            if (respCode >= 200 && respCode < 300) {
                BufferedInputStream in = new BufferedInputStream(urlconnection.getInputStream());
                BoundedBufferedReader r = new BoundedBufferedReader(new InputStreamReader(in));

                try {
                    String sLine;
                    // Only tags written on a single line are found. The scan stops at a line that is
                    // exactly "</head>", ignoring case.
                    while ((sLine = r.readLine()) != null) {
                        if (sLine.equalsIgnoreCase("</head>")) {
                            break;
                        }
                        if (sLine.toLowerCase().contains("<link ") &&
                                (sLine.toLowerCase().contains("rel=\"shortcut icon\"") || sLine.toLowerCase().contains("rel=\"icon\""))
                                && sLine.toLowerCase().contains("href=\"")) {
                            int posHREF = sLine.toLowerCase().indexOf("href=\"");
                            if (posHREF != -1) {
                                int posLinkStart = sLine.toLowerCase().indexOf("<link ");
                                int posFirstChevron = sLine.toLowerCase().indexOf(">");
                                // The first '>' on the line must not come before the link tag or its
                                // href, otherwise the match is skipped.
                                if (((posFirstChevron == -1) || (posFirstChevron >= posLinkStart))
                                        && ((posFirstChevron == -1) || (posFirstChevron >= posHREF))) {
                                    // Get the URL.
                                    int urlLength = sLine.toLowerCase().substring(posHREF + 6).indexOf("\"");
                                    if (urlLength != -1) {
                                        String href = sLine.substring(posHREF + 6, posHREF + 6 + urlLength);

                                        if (href.toLowerCase().startsWith("http")) {
                                            return href;
                                        }

                                        // A protocol-relative link takes the page's scheme.
                                        if (href.startsWith("//")) {
                                            return sURL.substring(0, sURL.indexOf("//")) + href;
                                        }
                                        String root = getRootURL(sURL);
                                        if (href.toLowerCase().startsWith("/")) {
                                            return root + href;
                                        } else {
                                            return root + '/' + href;
                                        }
                                    }
                                }
                            }
                            // The first line that looks like an icon link ends the search, even when
                            // no URL was taken from it.
                            break;
                        }
                    }
                } finally {
                    // Closed on every way out, a link found included.
                    r.close();
                }
            } else {
                return null;
            }

        } catch (IOException e) {
            GlobalApp.log(TAG, 2, e.getMessage());
        }

        return null;
    }

    /**
     * Does URL exist?
     * <p>
     * Determine if an URL exists.
     *
     * @param sURL URL to search.
     * @return true=exists, false=not found or invalid URL
     */
    private Boolean urlExists(String sURL) {

        try {
            URL url = new URL(sURL);
            String protocol = url.getProtocol();
            if (!(url.getProtocol().equalsIgnoreCase("http"))
                    && !(protocol.equalsIgnoreCase("https"))) {
                return false;
            }

            HttpURLConnection huc = (HttpURLConnection) url.openConnection();
            huc.setInstanceFollowRedirects(false); // We do it on our own.
            // HEAD checks existence without fetching the body.
            huc.setRequestMethod("HEAD");
            huc.setConnectTimeout(5000);
            huc.setRequestProperty("Accept-Encoding", "");
            int respCode = 0;
            try {
                respCode = huc.getResponseCode();
            } catch (Exception e) {
                GlobalApp.log(TAG, 3, e.getMessage(), false);
            }
            if ((respCode >= 301 && respCode <= 303) && redirectCount <= 5) {
                String stURL = huc.getHeaderField("Location");
                if (stURL == null) {
                    return false;
                }
                redirectCount++;
                return urlExists(stURL);
            }
            if (respCode >= 200 && respCode < 300) {
                redirectCount = 0;
                newURL = sURL;
                return true;
            }
            redirectCount = 0;
            return false;

        } catch (IOException e) {
            GlobalApp.log(TAG, 4, e.getMessage(), false);
            return false;
        }
    }

    /**
     * Use iconURL to create a bitmap and store in database.
     */
    private void setBitmap(String iconURL) {
        IconDatabaseHandler.IconTrys iconTrys = GlobalApp.mIconDbase.getIcon(iconURL);
        // Fetches when nothing is stored or the count has passed 25. A count over 25 restarts at
        // 0, so downloads are tried while the count is 0 to 3, then paused until it passes 25
        // again.
        if (iconTrys.bitmap == null || iconTrys.trys > 25) {
            try {
                if (iconTrys.trys > 25) iconTrys.trys = 0;
                if (iconTrys.trys <= 3) {
                    URL url = new URL(iconURL);
                    String protocol = url.getProtocol();
                    if (!(url.getProtocol().equalsIgnoreCase("http"))
                            && !(protocol.equalsIgnoreCase("https"))) {
                    } else {
                        HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                        huc.setConnectTimeout(5000);
                        try (BufferedInputStream in = new BufferedInputStream(huc.getInputStream())) {
                            iconTrys.bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            huc.disconnect();
                        }
                    }
                }
            } catch (Exception e) {
                GlobalApp.log(TAG, 5, e.getMessage());
            }
        }
        // Written on every call, even when nothing was downloaded, so each call raises the stored
        // count by one.
        GlobalApp.mIconDbase.createRow(iconURL, iconTrys.bitmap, iconTrys.trys + 1);
    }
}
