package com.wellaren.model.forum;

import com.wellaren.model.ProfileItem;

import java.util.Date;
import java.util.List;

public class ForumUserProfile {
    public String userName;
    public String avatarUrl;
    public Boolean online;
    public Date lastActivity;
    public Date registerDate;
    public Integer postCount;
    public Integer followingCount;
    public Integer followerCount;
    public List<ProfileItem> customFields;
}
