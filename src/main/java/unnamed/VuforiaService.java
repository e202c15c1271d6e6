package unnamed;

import android.app.Activity;
import android.util.Log;

import com.evvivo.architect.ARModeChangeListener;
import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.ServiceManager;
import com.evvivo.architect.VuforiaInterface;
import com.evvivo.tools.services.PlatformService;

/**
 * Evvivo platformservice for vuforia
 */
public class VuforiaService implements PlatformService {
    /** activity */
    private final Activity activity;
    
    /** Vuforia mode change listener instance */
    private final ARModeChangeListener modeListener;
    
    /** the actual service state */
    private State state = State.STOPPED;
    
    /** platform service name for World callback (vuforia) */
    private static final String SERVICE_NAME = "vuforia";
    
    /** vuforia interface implementation of the platform service provider */
    private final VuforiaInterface vuforiaInterface;

    private static boolean initialized = false;
    
    /** logging tag */
    private static final String TAG = null;
    
    /**
     * default constructor
     * @param platformServiceProvider vuforia interface implementation of the platform service provider
     * @param activity activity the activity reference
	 * @param arModeChangeListener listener notified about AR mode changes
     */
    public VuforiaService(final Activity activity, final VuforiaInterface platformServiceProvider, ARModeChangeListener arModeChangeListener) {
        super();
        this.activity           = activity;
        this.vuforiaInterface   = platformServiceProvider;
        this.modeListener       = arModeChangeListener;
    }
    
    /** starts the service */
    @Override
    public boolean start() {

        /* check for interface implementation */
        if(this.vuforiaInterface instanceof ArchitectView.DefaultVuforiaInterface) {
            Log.e(TAG, "VuforiaInterface has to be implemented and set in ArchitectConfig object while initialisation");
            return false;
        }
        
        /* init if not before initialized */
        if(!initialized) {
            this.vuforiaInterface.setInitParameters(activity, 2);
            int result = 0;
            do {
                result = this.vuforiaInterface.init();
            } while(result>=0 && result<100);
            Log.i(TAG, "Progress for init: "+result);
            
            /* interface could not initialized */
            if(result==-1){
                return false;
            }            
        }
            
        /*Notify the architect mode change listener */
        this.activity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                if(modeListener!=null) {
                    modeListener.onARModeChanged(ARModeChangeListener.AR_MODE.IR_MODE);
                }
                
                /* notify World */
                final Thread notifyStartedThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ServiceManager.platformServiceStarted(SERVICE_NAME);
                    }
                });
                notifyStartedThread.setPriority(Thread.MAX_PRIORITY);
                notifyStartedThread.start();
            }
        });
        
        /* set state and initialized status */
        this.state       = State.STARTED;
        // Set only after a successful start. A failed init leaves this flag false, so the next
        // start retries init.
        initialized = true;
        return true;
    }
    /** stops the service */
    @Override
    public void stop() {

        /* just notify listener */
        if(this.modeListener!=null && this.activity!=null && !this.activity.isFinishing()) {
            this.modeListener.onARModeChanged(ARModeChangeListener.AR_MODE.GEO_MODE);
        }
        this.state = State.STOPPED;
    }
    @Override
    public void release() {
    }
    /** whether the service is started */
    @Override
    public boolean isStarted() {
        return this.state.equals(State.STARTED);
    }
    /** the service name */
    @Override
    public String getName() {
        return SERVICE_NAME;
    }
    /**
     * Called when the activity's onResume method has been called.
     */
    @Override
    public void onResume() {
        vuforiaInterface.onResume();
    }

    /**
     * Called when the activity's onPause method has been called.
     */
    @Override
    public void onPause() {
        vuforiaInterface.onPause();
    }
    /**
     *  Called when the OpenGL Surface was created
     */
    public void surfaceCreated() {
        vuforiaInterface.onSurfaceCreated();
    }

    /**
     *  Called when the OpenGL Surface dimensions change
     * @param width the width in pixel
     * @param height the height in pixel
     */
    public void surfaceChanged(int width, int height) {
        vuforiaInterface.onSurfaceChanged(width, height);
    }
    /**
     * Replays surface creation and then the size change, in that order.
     */
    public void restoreSurface(int width, int hieght) {
        surfaceCreated();
        surfaceChanged(width, hieght);
    }
}
