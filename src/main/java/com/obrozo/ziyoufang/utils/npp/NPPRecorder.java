/*
 * Records microphone audio as AMR-NB in numbered segment files and joins them into one file when
 * recording ends. One shared instance is handed out by getInstance. startRecord writes segment 0;
 * each pauseRecord stops and releases the MediaRecorder, and each restartRecord opens the next
 * segment. A session is therefore fileName_0.amr to fileName_num.amr under the app's record
 * folder. endRecord stops the last segment and hands the merge to a two-thread executor, which
 * also runs the volume polling task started with each segment. Results and failures reach callers
 * only through the three listener interfaces.
 */
package com.obrozo.ziyoufang.utils.npp;

import android.media.MediaRecorder;
import android.util.Log;

import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.file.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NPPRecorder implements ActivityString {
  private MediaRecorder recorder;
  /**
   * Volatile so that the double-checked lock in getInstance publishes a fully built object.
   */
  private volatile static NPPRecorder instance;
  private static RecordSaveListener recordSaveListener;
  private ExecutorService executorService;
  private static FileUtils fileUtils;
  /**
   * Base name of the session, without segment suffix or extension. It is reset to null after a
   * successful merge.
   */
  private String fileName;
  /**
   * Number of the segment being recorded. The merge reads segments 0 to num inclusive.
   */
  private int num = 0;
  private boolean isPause = false;
  private boolean isRecording = false;
  private RecordVolumeListener recordVolumeListener;
  /**
   * Tells the polling task to leave its loop at its next check. It is set before the recorder is
   * stopped or released.
   */
  private boolean threadStop = false;
  private PlayerPrepareListener playerPrepareListener;

  private NPPRecorder() {

  }

  /**
   * initExecutor also runs on every call, so an executor is recreated if it was cleared.
   */
  public static NPPRecorder getInstance() {
    if( instance == null ) {
      synchronized( NPPRecorder.class ) {
        if( instance == null ) {
          instance = new NPPRecorder();
          fileUtils = FileUtils.getInstance();
          instance.initExecutor();
        }
      }
    }
    instance.initExecutor();
    return instance;
  }

  /**
   * Starts segment 0. fileName and num are reset first. If a recorder is still held, nothing
   * happens.
   */
  public void startRecord( String fileSavePath ) {
    if( recorder == null ) {
      fileName = null;
      num = 0;
      // Segment files live in the record folder under the app path. The folder is created here if
      // missing, and the result of mkdirs is only logged.
      File f = new File( fileUtils.getAPPPATH() + "/record" );
      Log.d( "xfy", "path exist:" + f.exists() );
      if( !f.exists() ) {
        Log.d( "xfy", "create record path: " + f.mkdirs() );
      }

      if( recorder == null ) {
        try {
          recorder = new MediaRecorder();
        } catch( Exception e ) {
          if( playerPrepareListener != null ) {
            playerPrepareListener.prepareFail();
          }
          return;
        }
      }

      fileName = fileSavePath;
      // Example: startRecord("talk") sets fileName to talk and writes record/talk_0.amr.
      fileSavePath += "_" + num;
      recorder.setAudioSource( MediaRecorder.AudioSource.MIC );
      recorder.setOutputFormat( MediaRecorder.OutputFormat.AMR_NB );
      recorder.setAudioEncoder( MediaRecorder.AudioEncoder.AMR_NB );
      recorder.setOutputFile( fileUtils.getAPPPATH() + "/record/" + fileSavePath + ".amr" );
      try {
        recorder.prepare();
      } catch( IOException e ) {
        // Each failure releases and nulls the recorder, so the next startRecord can try again, and
        // then reports through prepareFail.
        recorder.release();
        recorder = null;
        if( playerPrepareListener != null ) {
          playerPrepareListener.prepareFail();
        }
        return;
      }
      try {
        recorder.start();
      } catch( RuntimeException e ) {
        recorder.release();
        recorder = null;
        if( playerPrepareListener != null ) {
          playerPrepareListener.prepareFail();
        }
        return;
      }
      isRecording = true;
      isPause = false;
      // Polling starts only after start succeeded, because the task reads the recorder's
      // amplitude.
      updateMicStatus();
    }
  }

  public void setPlayerPrepareListener( PlayerPrepareListener playerPrepareListener ) {
    this.playerPrepareListener = playerPrepareListener;
  }

  /**
   * Continues a session from an earlier run. restartRecord increments num first, so passing num 2
   * writes segment _3, and a later merge includes _0 to _3.
   */
  public void startRecordFromCrash( String fileSavePath, int num ) {
    this.fileName = fileSavePath;
    this.num = num;
    restartRecord();
  }

  public int getNum() {
    return num;
  }

  /**
   * Stop and release close the current segment file, and resuming opens a new one. Errors from
   * stop are swallowed, so the recorder is still released and the state still becomes paused.
   */
  public synchronized void pauseRecord() {
    if( recorder != null ) {
      stopUpdateMicStatus();
      try {
        recorder.stop();
        recorder.release();
      } catch( Exception e ) {
        e.printStackTrace();
        recorder.release();
      }
      recorder = null;
      isRecording = false;
      isPause = true;
    }
  }

  /**
   * Resumes after pauseRecord by opening the next segment. num is incremented before any step that
   * can fail, so a failed resume still advances the counter.
   */
  public void restartRecord() {
    num++;
    try {
      recorder = new MediaRecorder();
    } catch( Exception e ) {
      if( playerPrepareListener != null ) {
        playerPrepareListener.prepareFail();
      }
      return;
    }
    // Example: after startRecord("talk") and one pause, this writes record/talk_1.amr.
    String fileSavePath = fileName + "_" + num;
    recorder.setAudioSource( MediaRecorder.AudioSource.MIC );
    recorder.setOutputFormat( MediaRecorder.OutputFormat.AMR_NB );
    recorder.setAudioEncoder( MediaRecorder.AudioEncoder.AMR_NB );
    recorder.setOutputFile( fileUtils.getAPPPATH() + "/record/" + fileSavePath + ".amr" );
    try {
      recorder.prepare();
    } catch( IOException e ) {
      recorder.release();
      recorder = null;
      if( playerPrepareListener != null ) {
        playerPrepareListener.prepareFail();
      }
      return;
    }
    try {
      recorder.start();
    } catch( RuntimeException e ) {
      recorder.release();
      recorder = null;
      if( playerPrepareListener != null ) {
        playerPrepareListener.prepareFail();
      }
      return;
    }
    isRecording = true;
    isPause = false;
    updateMicStatus();
  }

  public synchronized void endRecord() {
    // Polling stops first so MicStatusRunnable does not read a released recorder. If stop or
    // release throws, the recorder is released, the save listener is told and the method returns
    // before merging.
    stopUpdateMicStatus();
    if( recorder != null ) {
      try {
        recorder.stop();
        recorder.release();
      } catch( Exception e ) {
        recorder.release();
        recorder = null;
        isRecording = false;
        if( recordSaveListener != null ) {
          recordSaveListener.saveFailed( e.toString() );
        }
        return;
      }
      recorder = null;
    }
    isPause = false;
    isRecording = false;
    // The merge runs on the executor, so saveSuccess and saveFailed from here are called on an
    // executor thread.
    Runnable run = new Runnable() {
      @Override
      public void run() {
        String filePrex = fileUtils.getAPPPATH() + "/record/" + fileName;
        // The joined file is fileName.amr next to the segments. An existing file of that name is
        // truncated by the FileOutputStream.
        File f = new File( filePrex + ".amr" );
        if( !f.exists() ) {
          try {
            f.createNewFile();
          } catch( Exception e ) {
            e.printStackTrace();
            if( recordSaveListener != null ) {
              recordSaveListener.saveFailed( e.toString() );
            }
            return;
          }
        }
        FileOutputStream fileOutputStream;
        try {
          fileOutputStream = new FileOutputStream( f );
        } catch( Exception e ) {
          e.printStackTrace();
          if( recordSaveListener != null ) {
            recordSaveListener.saveFailed( e.toString() );
          }
          return;
        }
        // Segments are joined in order from 0 to num. Each one is deleted only after it was
        // copied, so on a failure the remaining segments stay on disk and the task returns after
        // saveFailed.
        for( int i = 0; i <= num; i++ ) {
          String tempPath = filePrex + "_" + i + ".amr";
          File temp = new File( tempPath );
          try {
            FileInputStream fin = new FileInputStream( temp );
            byte[] b = new byte[1024];
            int len;
            // Segment 0 keeps its header, which becomes the header of the joined file.
            if( i == 0 ) {
              while( ( len = fin.read( b ) ) != -1 ) {
                fileOutputStream.write( b, 0, len );
              }
            } else {
              boolean first = true;
              while( ( len = fin.read( b ) ) != -1 ) {
                if( first ) {
                  // skip the 6-byte amr header of every later segment
                  fileOutputStream.write( b, 6, len - 6 );
                  first = false;
                } else {
                  fileOutputStream.write( b, 0, len );
                }
              }
            }
            fileOutputStream.flush();
            fin.close();
          } catch( Exception e ) {
            e.printStackTrace();
            if( recordSaveListener != null ) {
              recordSaveListener.saveFailed( e.toString() );
            }
            try {
              fileOutputStream.close();
            } catch( Exception e1 ) {
              e1.printStackTrace();
            }
            return;
          }
          fileUtils.deleteFile( tempPath );
        }
        try {
          fileOutputStream.close();
        } catch( Exception e ) {
          e.printStackTrace();
          if( recordSaveListener != null ) {
            recordSaveListener.saveFailed( e.toString() );
          }
          return;
        }
        // Reset only on success, so after a failed merge fileName and num are still set.
        fileName = null;
        num = 0;
        if( recordSaveListener != null ) {
          recordSaveListener.saveSuccess();
        }
      }
    };
    // release may have cleared the executor, so it is recreated before use.
    initExecutor();
    executorService.execute( run );
  }

  /**
   * Clears the listeners and the singleton, so the next getInstance builds a new instance.
   */
  public void release() {
    recordSaveListener = null;
    recordVolumeListener = null;
    executorService = null;
    instance = null;
  }

  public void setRecordSaveListener( RecordSaveListener l ) {
    recordSaveListener = l;
  }

  public void setRecordVolumeListener( RecordVolumeListener l ) {
    recordVolumeListener = l;
  }

  public boolean getIsRecording() {
    return isRecording;
  }

  public boolean getIsPause() {
    return isPause;
  }

  /**
   * Clears threadStop before submitting, so that a task started after a stop enters its loop.
   */
  private void updateMicStatus() {
    threadStop = false;
    executorService.execute( new MicStatusRunnable() );
  }

  private void stopUpdateMicStatus() {
    threadStop = true;
  }

  /**
   * Two threads let the polling task and the merge task both run on this executor.
   */
  private void initExecutor() {
    if( executorService == null ) {
      executorService = Executors.newFixedThreadPool( 2 );
    }
  }

  // ------------------------ private class -----------------------------//
  private final class MicStatusRunnable implements Runnable {
    /**
     * The listener is checked once at start, so it must be set before recording. Polling runs
     * every 500 ms. The flags are checked again after the sleep, under the lock that pauseRecord
     * and endRecord hold, because a pause may release the recorder meanwhile. Only positive
     * amplitudes are reported.
     */
    public void run() {
      if( recordVolumeListener != null ) {
        while( !threadStop && isRecording && !isPause ) {
          try {
            Thread.sleep( 500 );
          } catch( Exception e ) {
            e.printStackTrace();
          }
          synchronized( NPPRecorder.this ) {
            if( !threadStop && isRecording && !isPause ) {
              int volume = recorder.getMaxAmplitude();
              if( volume > 0 ) {
                recordVolumeListener.listen( volume );
              }
            }
          }
        }
      }
    }
  }

  // ------------------------ call back listener -----------------------------//
  public interface PlayerPrepareListener {
    /**
     * Called when a MediaRecorder cannot be created, prepared or started.
     */
    public void prepareFail();
  }

  public interface RecordSaveListener {
    /**
     * Called from the merge task after all segments are joined and deleted.
     */
    public void saveSuccess();

    /**
     * Receives the exception text. If stop fails it comes from endRecord's calling thread;
     * otherwise it comes from the merge task.
     */
    public void saveFailed( String error );
  }

  public interface RecordVolumeListener {
    /**
     * Receives the maximum amplitude since the previous poll, and only when it is positive.
     */
    public void listen( int volume );
  }
}
