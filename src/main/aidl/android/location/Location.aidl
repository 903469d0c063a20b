package android.location;

// Declares the framework's parcelable so IHotspotService can take a Location.
parcelable Location;
