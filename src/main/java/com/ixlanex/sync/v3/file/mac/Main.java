/*
 * Manual check for MacNativeFiles: lists open files under a fixed folder, then the open-file
 * entries for two fixed files in it, printing each with its process. Logging is set up first so
 * the parser's trace output can be seen, and any failure is printed to standard output rather than
 * ending the run with an error.
 */
package com.ixlanex.sync.v3.file.mac;

import com.ixlanex.sync.manager.LogManager;

import java.util.List;
import java.util.Map;

public class Main
    {
    public static void main(String[] args)
        {
        LogManager.init();
        
        try
            {
            String treePath = "/users/exampleuser/Alfresco";
            // Printed as the raw map from path to list of entries.
            Map<String, List<FileInfo>> treeMap = MacNativeFiles.getTreeInfo(treePath);
            
            System.out.println("-----");
            System.out.println(treeMap);
            System.out.println("-----");
            
            String docxPath = "/users/exampleuser/Alfresco/testsite1/ms/word1.docx";
            // Each entry is printed with its owning process, which shows the user and command that
            // hold the file open.
            List<FileInfo> docxList = MacNativeFiles.getFileInfo(docxPath);
            
            System.out.println("-----");
            
            for (FileInfo fileInfo : docxList)
                {
                System.out.println(fileInfo + " / " + fileInfo.getProcess());
                }
            
            System.out.println("-----");
            
            String textPath = "/users/exampleuser/Alfresco/testsite1/one.txt";
            // An empty list here means lsof reported no entry under exactly this name.
            List<FileInfo> textList = MacNativeFiles.getFileInfo(textPath);
            
            System.out.println("-----");
            
            for (FileInfo fileInfo : textList)
                {
                System.out.println(fileInfo + " / " + fileInfo.getProcess());
                }
            
            System.out.println("-----");
            
            }
        catch (Exception e)
            {
            e.printStackTrace(System.out);
            }
        }
    }
