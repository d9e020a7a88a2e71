// Stand-in for the file-transfer server's File_U: a java.io.File made from a path.
package com.crushftp.client;

import java.io.File;

public class File_U extends File{
	public File_U(String path){
		super(path);
	}
}
