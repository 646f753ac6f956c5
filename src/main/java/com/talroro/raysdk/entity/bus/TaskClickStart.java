package com.talroro.raysdk.entity.bus;

// 点击开始任务上报 EventBus
public class TaskClickStart {
}
