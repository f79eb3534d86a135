package alsalio.alsalio2.autoUpdate;

public interface   AutoUpdateListener {
        /**
         * Listen to auto updates.
         *
         * @param message AutoUpdate message information
         */
        public void onAutoUpdate(MessageAutoUpdate message);
        /**
         * Called so the listener can choose which channels to subscribe to.
         */
        public void defineAutoUpdateChannelName();
}
