package com.evvivo.architect;

import java.lang.reflect.InvocationTargetException;

public interface IArchitectCallbackListener {

    public boolean isActivityFinishing();

    /**
     * 
     * log messages sent by JS code
     * 
     * @param logLevel the level of the invoked console log
     * @param logMessage the log message sent by the JS console log 
     */
    public void log(int logLevel, String logMessage);
    
    /**
     * 
     * evaluate JS code sent by native
     * 
     * @param js javascript code to evaluate
     */
    public void callJavaScript(String js);
    
    /**
     * 
     * indicate the architect engine has ended displaying a drawable on the camera
     * 
     * @param id the id of the drawable which has exited the field of vision
     */
    public void onExitFieldOfVision(long id);
    
    /**
     * 
     * indicate the architect engine has started displaying a drawable on the camera
     * 
     * @param id the id of the drawable which has entered the field of vision
     */
    public void onEnterFieldOfVision(long id);
    
    /**
     * indicate that an image is finished loading into the native engine 
     * @param id the id of the image that finished loading and can be destroyed
     */
    public void onFinishedLoadingImage(long id);

    /**
     * inform java that a drawable has been touched on
     * @param id the id of the drawable touched on
     * @return true if successful, false otherwise
     */
    boolean onDrawableClick(long id);

    /**
     * inform java that a drawable has been touched and that a corresponding click event
     * should be fired in the EvvivoSDK
     *
     * @param id the id of the drawable touched on
     */
    public void onClick(long id);

    /**
     * 
     * load the url of an image into the native engine from byte array sent from JS side
     * 
     * @param id the id for which this image will be referenced from in the native engine
     * @param url the url of the image
     */
    public void loadImage(long id, String url);
    
    /**
     * inform java to start video playback
     * 
     * @param uri the source to play video from
     */
    public void startVideoPlayerCallback(String uri);

    /**
     * 
     * create a text bitmap and return its data to the native engine as byte array
     * 
     * @param text the text sent through JS channel
     * @param format a custom text format object, containing different values for various graphics settings
     * @return a BitmapDataWithSize object containing information about size and data of this bitmap
     */
    public BitmapDataWithSize createTextBitmapAsByteArray(String text, StyleOptionsFont format);
    
    /**
     * tells the native engine on what endian this device is running
     * @return whether or not this device runs little endian or not
     */
    public boolean getEndian();
    
    /**
     * tell java the native world has crashed
     * @param exceptionName the name of the exception
     * @throws java.lang.reflect.InvocationTargetException 
     */
    public void nativeWorldCrashed(String exceptionName) throws InvocationTargetException; 
    
    /**
     * open a web url in a web browser
     * 
     * @param url the url to open in default web browser
     * @param external whether or not to have the web browser in its own application context
     */
    public void openInBrowser(String url, boolean external);
    
    /**
     * creates a sound within the JS side and stops it from playing
     * 
     * @param uri the source to play sound from
     */
    public void soundLoadUrlCallback(String uri);
    
    /**
     * plays a sound on the JS side
     * 
     * @param soundReferenceId the id of a sound object to be played
     * @return the referenceId of the JS sound object
     */
    public int soundPlayCallback(String soundReferenceId);
    
    /**
     * 
     * plays a sound on the JS side with a loop
     * 
     * @param soundReferenceId the id of a sound object to be played
     * @param times how long the loop should run, -1 if forever
     * @return the reference id of the JS sound object
     */
    public int soundPlayLoopCallback(String soundReferenceId, int times);
    
    /**
     * 
     * prepares to destroy a sound on the JS side
     * 
     * @param soundReferenceId the id of the sound to be destroyed
     */
    public void soundDestroyCallback(String soundReferenceId);
    
    /**
     * 
     * stops a sound on the JS side
     * 
     * @param soundReferenceId the id of the sound to be stopped
     */
    public void soundStopCallback(int soundReferenceId);
    
    /**
     * 
     * resumes a sound on the JS side
     * 
     * @param soundReferenceId the id of the sound to resume
     */
    public void soundResumeCallback(int soundReferenceId);
    
    /**
     * 
     * pauses a sound on the JS side
     * 
     * @param soundReferenceId the id of the sound to pause
     */
    public void soundPauseCallback(int soundReferenceId);

   
    /**
     * 
     * create a song that plays instantaneously
     * 
     * @param uri the source of the audio to play
     */
    public int soundInstantPlayCallback(String uri); 
    
    public int soundInstantPlayLoopCallback(String uri, int times); 
    
    /**
     * This method is called when new location data needs to be passed into
     * the architect engine
     * 
     * @param latitude the latitude of this location value
     * @param longitude the longitude of this location value
     * @param altitude the altitude of this location value
     */
    public void onLocationChanged(long trackerId,double latitude, double longitude, Double altitude); 


    public void trackerLoadCallback(long trackerId,String uri);

    /**
     * signal to start one of the awaiting services
     * @param service the name of the service
     * @return true if valid service, false otherwise
     */
    boolean startService(String service);

    /**
     * signal that a started service can be stopped
     * @param service the name of the service
     */
    void stopService(String service);

    void createHtmlRendererWithUri(long id, String uri, int renderWidth, boolean keepContent, String bgColor);

    void createHtmlRendererWithHtml(long id, String html, int renderWidth, boolean keepContent, String bgColor);

    void evaluateJsOnHtmlRenderer(long id, String js);

    void updateHtmlRenderer(long id);
    void destroyHtmlRenderer(long id);

    void callHtmlRendererSetBackgroundColor(long id, String color);

    /**
     * @return the native library path
     */
    public String getNativeLibraryPath();

    /**
     * call PlatformBridges onClick method
     */
    public void callOnPlatformClick(float x, float y);

	public boolean onJsAlert(String message);

   /**
    * used to know the current used memory of the app
    */
    long getUsedMainMemory();

}
