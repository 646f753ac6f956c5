package com.talroro.raysdk.entity.bus;

// 执行删除已完成的任务
public class BusDeleteDone {
}
