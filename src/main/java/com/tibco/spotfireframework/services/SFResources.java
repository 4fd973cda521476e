package com.tibco.spotfireframework.services;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.models.SFBitmap;

import java.lang.ref.WeakReference;

/**
 * Class is part of app services and is responsible for retrieving resources
 */
public class SFResources {

    private static final String TAG = SFResources.class.getCanonicalName();

    /**
     * Held weakly so this service does not keep the application alive; once it is collected, get()
     * returns null and every lookup fails.
     */
    private WeakReference<SFApplication> application;
    private String packageName;

    /**
     * Constructor for resources services
     * @param application the application the service lives in
     */
    public SFResources(SFApplication application) {
        this.application = new WeakReference<>(application);
        this.packageName = application.getPackageName();
    }

    /**
     * Retrieves a string resource
     * @param stringName the name of the string resource (as in the strings.xml file)
     * @return the string
     * @throws Resources.NotFoundException if string is not found
     */
    public String getString(String stringName) throws Resources.NotFoundException {
        // The name is resolved at run time against this app's package; an unknown name gives id 0,
        // which getString rejects with NotFoundException.
        int resId = application.get().getResources().getIdentifier(stringName, "string", packageName);

        return application.get().getResources().getString(resId);
    }

    /**
     * Retrieves an image resource
     * @param imageName the name of the image resource (as in the mipmap resources folder)
     * @return the image
     * @throws Resources.NotFoundException if image is not found
     */
    public SFBitmap getImage(String imageName) throws Resources.NotFoundException {
        // Only the mipmap folders of this app's package are searched, so drawables with the same
        // name are not found.
        int resId = application.get().getResources().getIdentifier(imageName, "mipmap", packageName);

        Bitmap bitmap = BitmapFactory.decodeResource(application.get().getResources(), resId);
        if (bitmap == null)
            throw new Resources.NotFoundException(imageName);
        return new SFBitmap(bitmap);
    }
}
