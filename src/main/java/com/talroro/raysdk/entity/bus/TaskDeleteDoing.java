package com.talroro.raysdk.entity.bus;

// 删除正在进行中的任务
public class TaskDeleteDoing {
}
