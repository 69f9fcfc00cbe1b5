/*
 * Mutable holder for the File handles an export works with: a root file, an interface folder, and
 * the corpSign folder with its certificate and password files. Each getter returns whatever its
 * setter last stored, and any field never set reads as null.
 */
package com.rentedex.cap4.magic.business.importandexport.vo;

import java.io.File;

public class MagicExportFileVo {


    /**
     * Nothing here ties these File references together or checks that they exist or that one lies
     * inside another.
     */
    private File rootFile;

    private File interfaceFolder;

    //集团签名文件夹
    private File corpSignFolder;

    //集团签名证书文件
    private File corpSign_Cer;

    //集团签名密码文件
    private File corpSign_Num;

    public File getRootFile() {
        return rootFile;
    }

    public void setRootFile(File rootFile) {
        this.rootFile = rootFile;
    }

    public File getInterfaceFolder() {
        return interfaceFolder;
    }

    public void setInterfaceFolder(File interfaceFolder) {
        this.interfaceFolder = interfaceFolder;
    }

    public File getCorpSignFolder() {
        return corpSignFolder;
    }

    public void setCorpSignFolder(File corpSignFolder) {
        this.corpSignFolder = corpSignFolder;
    }

    public File getCorpSign_Cer() {
        return corpSign_Cer;
    }

    public void setCorpSign_Cer(File corpSign_Cer) {
        this.corpSign_Cer = corpSign_Cer;
    }

    public File getCorpSign_Num() {
        return corpSign_Num;
    }

    public void setCorpSign_Num(File corpSign_Num) {
        this.corpSign_Num = corpSign_Num;
    }
}
