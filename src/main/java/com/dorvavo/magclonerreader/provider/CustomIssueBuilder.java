package com.dorvavo.magclonerreader.provider;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomPage;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.downloaders.FileDownloader;
import com.dorvavo.magclonerreader.provider.server.IssueHyperlinksLoader;
import com.dorvavo.magclonerreader.utils.DownloadUtils;
import com.dorvavo.magclonerreader.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Builds an issue's page layout from its magazine.bin file, stored under the issue path in a
 * "custom" folder, and attaches hyperlink pickers to the pages.
 */
public class CustomIssueBuilder {

    private Context context;

    public CustomIssueBuilder(Context context) {
        this.context = context;
    }

    public CustomIssue build(Issue issue, Magazine magObj, boolean downloadGalleries){

            Logger.d("ServerDataCustomBuild", "Getting mCustomIssue");

            String binFileString = readLocalBinFile(issue);

            // An empty string means the file is missing, unreadable or empty, and any of these
            // triggers a download.
            if (binFileString.equals("")){
                //For some reason the bin file has not been downloaded
                binFileString = downloadBinFile(issue);
            }

            // If the download also yields an empty string, parsing gives an issue with no scroll
            // pages rather than null.
            CustomIssue customIssue = parseCustomIssue(binFileString, issue);

            return addPickers(customIssue, issue, magObj, downloadGalleries);
    }

    private CustomIssue addPickers(CustomIssue customIssue, Issue issue, Magazine magObj, boolean downloadGalleries) {

        Logger.d("ServerDataCustomBuild", "Adding mPicker to custom issue");

        // Pickers are attached only for issues whose PricingTier is 0.
        if (issue.PricingTier == 0) {
            //Assign the pickers to their pages

            IssueHyperlinksLoader loader = IssueHyperlinksLoader.getInstance(context);
            GetIssueHyperlinks getIssueHyperlinks = loader.getIssueHyperlinks(context, issue, true);

            ArrayList<Picker> pickerArray = null;
            if (getIssueHyperlinks!=null){
                pickerArray = getIssueHyperlinks.value;
            }

            if (pickerArray != null && pickerArray.size() > 0) {

                ArrayList<Picker> pickerToRemove = new ArrayList<>();

                // Each picker goes to the first page with its page number, in scroll-row order.
                // For example, if page 5 appears in two rows, only the first row's page 5 gets its
                // picker. Pickers whose page number is not in the layout are never attached.
                for (CustomScrollPage scrollPage : customIssue.scrollPages) {
                    for (CustomPage customPage : scrollPage.customPages) {
                        for (Picker picker : pickerArray) {
                            if (picker.PageNumber == customPage.page) {

                                customPage.picker.add(picker);
                                pickerToRemove.add(picker);
                            }
                        }

                        // Remove pickers that have been assigned from the master array so that when we move on
                        // to the next custom page we don't iterate over the ones that have already been marked
                        pickerArray.removeAll(pickerToRemove);
                        // Removing here, outside the for-each over pickerArray, avoids a
                        // ConcurrentModificationException that removing inside that loop would
                        // throw.
                        pickerToRemove.clear();
                    }
                }
            }
        }

        return customIssue;
    }
    
    private String readLocalBinFile(Issue issue){ //Read Bin file

        Logger.d("ServerDataCustomBuild", "Opening local bin file");

        try {

            //Create custom folder if it does not exist already
            File folderPath = new File(DownloadUtils.getIssuePath(context, issue)+"custom");
            // The folder is created here so a later download has a place to write the file.
            if (!folderPath.exists()){
                Logger.warn("ServerDataCustomBuild", "Custom issue path does not exit");
                //If folder does not exist it will be created to save issue to
                folderPath.mkdirs();
            }

            // This is the same path that downloadBinFile saves to.
            File binPath = new File(folderPath.toString()+"/magazine.bin");
            return readBinFile(binPath);

        } catch (Exception e) {
            Logger.e("ServerDataCustomBuild", "Error opening local bin file");
            return "";
        }
        
    }
    
    private String readBinFile(File f){
        
        Logger.d("ServerDataCustomBuild", "Converting file to bin string");

        try {
            if (f.exists()) {

                FileInputStream stream = new FileInputStream(f);
                try {
                    FileChannel fc = stream.getChannel();
                    // The whole file is mapped and decoded with the platform default charset
                    // (UTF-8 on Android), so the file must be in that encoding. Any failure
                    // returns "".
                    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY,0,fc.size());
                    /* Instead of using default, pass in a decoder. */
                    return Charset.defaultCharset().decode(bb).toString();
                }
                finally {
                    stream.close();
                }
            } else {
                // No local file, return empty string
                return "";
            }
        } catch (Exception e) {
            Logger.e("ServerDataCustomBuild", "Error converting file to bin string");
            return "";
        }
    }

    private String downloadBinFile(Issue issue){

        Logger.d("ServerDataCustomBuild", "Downloading new bin file");

        URL url;

        try {
            //Create URL for requesting custom issue bin file
            try {
                // The file is expected at the issue URL followed by /custom/magazine.bin.
                url = new URL(issue.Url + "/custom/magazine.bin");
            } catch (MalformedURLException e) {
                Logger.e("ServerDataCustomBuild", "Error with the url");
                return "";
            }

            try {

                //Create custom folder if it does not exist already
                File folderPath = new File(DownloadUtils.getIssuePath(context, issue)+"custom");
                if (!folderPath.exists()){
                    //If folder does not exist it will be created to save issue to
                    folderPath.mkdirs();
                }

                File savePath = new File(folderPath.toString()+"/magazine.bin");

                //Download and save the bin file to local storage
                FileDownloader.downloadFile(savePath, url, 2);
                //try reading file
                return readBinFile(savePath);
            } catch (Exception e2){
                Logger.e("ServerDataCustomBuild", "Error downloading bin file");
                return "";
            }
        } catch (Exception e) {
            Logger.e("ServerDataCustomBuild", "Error downloading bin file");
            return "";
        }
    }

    private CustomIssue parseCustomIssue(String binFileString, Issue issue){

        Logger.d("ServerDataCustomBuild", "Converting binFileString to CustomIssue");

        try {

            //Assign values for each line from the bin file
            //Split file by lines
            String lineDelimeter = "\r\n";
            //Split lines by spaces and ";x;"
            String wordDelimter = ";x;| ";
            //First split the file by lines
            String[] lines = binFileString.split(lineDelimeter);

            //Create new custumIssue object
            CustomIssue customIssue = new CustomIssue(issue);

            //Create new array list for storing the scrollpages
            customIssue.scrollPages = new ArrayList<>();

            //Check if this is a landscape format issue
            if (lines[0].contains("Landscape Format")) {
                customIssue.isLandscape = true;
            }

            // For each line
            for (String line: lines){
                //Split the line by spaces
                String[] words = line.split(wordDelimter);
                //see if word[0] contains "pages"
                if (words[0].equals("pages")){
                    // A bad number anywhere in a line drops that whole row, and the remaining rows
                    // are still parsed.
                    try {
                        //This is a list of pages so get the values
                        CustomScrollPage scrollPage = new CustomScrollPage();
                        //Store first number as the scrollType
                        scrollPage.scrollType = Integer.parseInt(words[1]);

                        //Loop through numbers for this row of pages and add them to the scrollStruct mScrollPage
                        //The first two words are "pages \d"
                        for (int iPages = 2; iPages < words.length; iPages++){

                            CustomPage customPage = new CustomPage(Integer.parseInt(words[iPages]));
                            scrollPage.customPages.add(customPage);

                        }

                        //Add the struct scrollPage to this row in the array
                        customIssue.scrollPages.add(scrollPage);

                    } catch (Exception e){
                        //The line is erroneous, skip this row
                        Logger.e("ServerDataCustomBuild", "Error reading bin file string line: "+line);
                    }
                }
            }

            return customIssue;

        } catch (Exception e) {
            Logger.e("ServerDataCustomBuild", "Error converting binFileString to CustomIssue");
            // Any other parse failure returns null instead of a partial issue.
            return null;
        }
    }

}
