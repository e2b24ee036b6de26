/*
 * Downloads a URL into a file on a background thread, copying the stream in chunks and posting
 * each chunk's progress to a Swing progress bar. When copying ends or throws, the dialog is hidden
 * and the output stream closed, and then the optional callback runs on this same thread.
 */
package dorrito.apph.threadmanager;

import dorrito.apph.security.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

class DownloadThread extends Thread {
        
        
        
        final private File destination;
        final private URL url;
        final private JDialog dialog;
        final private JProgressBar progressBar;
        final private Runnable runAfter;


        DownloadThread(JDialog dialog, URL url, File destination, Runnable runAfter, JProgressBar progressBar) {
                this.dialog = dialog;
                this.url = url;
                this.destination = destination;
                this.runAfter = runAfter;
                this.progressBar = progressBar;
        }


        @Override
        public void run() {
            
                FileOutputStream fos = null;
                ReadableByteChannel rbc = null;
                try {
                    // expected size of file
                    final int tot = Helper.getFileSize(url);
                    // Dividing by 1,048,576 turns bytes into mebibytes, so 5,242,880 bytes shows
                    // as 5.00.
                    final double totalDownload = tot / 1.048576E06;
                    rbc = Channels.newChannel(url.openStream());
                    fos = new FileOutputStream(destination);
                    // offset used to transfer bytes from the readable byte channel to the file channel
                    long i, sum = 0;
                    do {
                        // Each call copies at most 120400 bytes to the file at position sum. A
                        // return of 0 ends the loop, after one last progress update.
                        i = fos.getChannel().transferFrom(rbc, sum , 120400L);
                        // sum is the new offset ready to the next iteration
                        sum += i;
                        // update progress bar on the event dispatch thread
                        final int progress = (int) (sum * 100L / tot);
                        final double downloaded = sum / 1.048576E06;
                        // The Runnable runs later on the event dispatch thread and reads final
                        // locals holding this chunk's values. For example, sum 2,621,440 of tot
                        // 5,242,880 sets the bar to 50.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                progressBar.setValue(progress);
                                progressBar.setString(String.format("%.2f MB/%.2fMB",downloaded, totalDownload));
                            }
                          });
                    } while (i > 0);
                } catch (MalformedURLException e) {
                    Log.exception(e);
                } catch (IOException e) {
                    Log.exception(e);
                } finally{
                    // This is done in finally so the dialog is hidden whether the copy succeeded
                    // or an IOException was logged.
                    dialog.setVisible(false);
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        Log.exception(e);
                    }
                }
            
            // Runs after a logged IOException as well as after success, and on this worker thread,
            // not the event thread.
            if (runAfter != null)
                runAfter.run();

        }
        
    
}
