package com.mellera.android.utils;

/**
 * The cameras the capturer knows, by the device name that CameraUtils.createCamera opens. Each
 * tells whether its frames come rotated (a landscape sensor in a portrait phone) or mirrored.
 */
public enum CameraInfo {
	BACK_CAMERA("back", true, false),
	FRONT_CAMERA("front", true, false),
	FRONT_CAMERA_HTC("front_htc", true, false),
	FRONT_CAMERA_DELL("front_dell", true, false),
	FRONT_CAMERA_NV("front_nv", true, false),
	FRONT_CAMERA_HUAWEI("front_huawei", true, false),
	FRONT_CAMERA_SAMSUNG("front_samsung", true, false),
	FRONT_CAMERA_MOTOROLA("front_motorola", true, false);

	private final String deviceName_;
	private final boolean rotated_;
	private final boolean mirrored_;

	private CameraInfo(String deviceName, boolean rotated, boolean mirrored) {
		deviceName_ = deviceName;
		rotated_ = rotated;
		mirrored_ = mirrored;
	}

	public String getDeviceName() {
		return deviceName_;
	}

	public boolean isRotated() {
		return rotated_;
	}

	public boolean isMirrored() {
		return mirrored_;
	}

	/**
	 * @return The camera with this device name; an unknown name is the back camera, which
	 * CameraUtils.createCamera opens by default.
	 */
	public static CameraInfo getCameraInfoByDeviceNameAndModel(String deviceName, String model) {
		for (CameraInfo info : values()) {
			if (info.deviceName_.equalsIgnoreCase(deviceName))
				return info;
		}
		return BACK_CAMERA;
	}
}
