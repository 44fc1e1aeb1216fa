/*
 * Sorts a File array in place by ascending last-modified time with a bubble sort; files with equal
 * times keep their order, since only strictly later ones are swapped.
 */
package com.evtatra.voicechat.util;

import java.io.File;

/**
 * 用冒泡排序法进行语音文件的最后修改时间排序
 *
 */
public class SortUtil {
	
	
	public static void bubbleSort(File[] files){
		for (int i=0; i<files.length; i++) { 
			// 外循环为排序趟数，有files.length个数排files.length趟 
			  for (int j=0; j<files.length-1-i; j++) { 
			    // 内循环为每趟比较的次数 
			    // 第i趟排序有files.length-i个数进行排序，因此要-i
			    // 每比较一次，数组中符合条件的元素就像气泡一样浮动到数组的一边 
			      if (files[j].lastModified() > files[j+1].lastModified()) { 
				        File temp = files[j]; 
				        files[j] = files[j+1]; 
				        files[j+1] = temp; 
				      } 
				    } 
				  } 
	}
}
