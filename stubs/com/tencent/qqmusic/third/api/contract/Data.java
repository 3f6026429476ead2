// Stand-in for the QQ Music app's API data classes (com.tencent.qqmusic.third.api.contract.Data);
// the vendor AAR is not served. They travel between the app and the QQ Music stand-in as JSON.
package com.tencent.qqmusic.third.api.contract;

public class Data {

    public static class Singer {
        private long id;
        private String mid;
        private String title;

        public Singer() {
        }

        public Singer(long id, String mid, String title) {
            this.id = id;
            this.mid = mid;
            this.title = title;
        }

        public long getId() {
            return id;
        }

        public String getMid() {
            return mid;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class Album {
        private long id;
        private String mid;
        private String title;
        private String coverUri;

        public Album() {
        }

        public Album(long id, String mid, String title, String coverUri) {
            this.id = id;
            this.mid = mid;
            this.title = title;
            this.coverUri = coverUri;
        }

        public long getId() {
            return id;
        }

        public String getMid() {
            return mid;
        }

        public String getTitle() {
            return title;
        }

        public String getCoverUri() {
            return coverUri;
        }
    }

    public static class Song {
        private String id;
        private String mid;
        private String title;
        private Singer singer;
        private Album album;
        private long duration;
        private boolean vip;

        public Song() {
        }

        public Song(String id, String mid, String title, Singer singer, Album album, long duration, boolean vip) {
            this.id = id;
            this.mid = mid;
            this.title = title;
            this.singer = singer;
            this.album = album;
            this.duration = duration;
            this.vip = vip;
        }

        public String getId() {
            return id;
        }

        public String getMid() {
            return mid;
        }

        public String getTitle() {
            return title;
        }

        public Singer getSinger() {
            return singer;
        }

        public Album getAlbum() {
            return album;
        }

        /**
         * Length in milliseconds.
         */
        public long getDuration() {
            return duration;
        }

        public boolean isVip() {
            return vip;
        }

        @Override
        public String toString() {
            return "Song{mid='" + mid + "', title='" + title + "'}";
        }
    }

    public static class FolderInfo {
        private String id;
        private int type;
        private String mainTitle;
        private String subTitle;
        private String picUrl;
        private boolean isSongFolder;
        private int songNum;

        public FolderInfo() {
        }

        public FolderInfo(String id, int type, String mainTitle, boolean isSongFolder) {
            this.id = id;
            this.type = type;
            this.mainTitle = mainTitle;
            this.isSongFolder = isSongFolder;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getMainTitle() {
            return mainTitle;
        }

        public void setMainTitle(String mainTitle) {
            this.mainTitle = mainTitle;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public void setSubTitle(String subTitle) {
            this.subTitle = subTitle;
        }

        public String getPicUrl() {
            return picUrl;
        }

        public void setPicUrl(String picUrl) {
            this.picUrl = picUrl;
        }

        public boolean isSongFolder() {
            return isSongFolder;
        }

        public void setSongFolder(boolean songFolder) {
            isSongFolder = songFolder;
        }

        public int getSongNum() {
            return songNum;
        }

        public void setSongNum(int songNum) {
            this.songNum = songNum;
        }
    }
}
