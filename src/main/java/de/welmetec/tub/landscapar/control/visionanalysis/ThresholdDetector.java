package de.welmetec.tub.landscapar.control.visionanalysis;

public class ThresholdDetector {

    /* In diesem Integer-Array wird das Kernel-Bild in Graustufen gespeichert */
    int[] d_image;
    /* In diesem Integer-Array wird das Kernel-Bild ohne den Rand von einem Pixel gespeichert */
    int[] d_finalImage;

    /* Die Größe des Kernels */
    int d_size;



    /**
     * currentImage is row-major with dWid bytes per row. kernelsize must be at least 2, or the
     * d_finalImage allocation throws NegativeArraySizeException.
     */
    public ThresholdDetector(byte[] currentImage, int dHei, int dWid, int currentX, int currentY, int kernelsize){
        int index=0;

        this.d_size=kernelsize;

        d_image =new int[kernelsize*kernelsize];
        d_finalImage = new int[(kernelsize-2)*(kernelsize-2)];

        /* Der Kernel wird so verschoben, dass er vollständig im Bild liegt */
        int newX=Math.min(Math.max(currentX,kernelsize/2),dWid-this.d_size+kernelsize/2);

        int newY=Math.min(Math.max(currentY,this.d_size/2),dHei-this.d_size+this.d_size/2);

        for(int i=0;i<this.d_size;i++){
            for(int j=0;j<this.d_size;j++){

                // &0xFF turns signed bytes into grey values from 0 to 255.
                this.d_image[index]=currentImage[(newY-kernelsize/2+i)*dWid+(newX-kernelsize/2+j)]&0xFF;

                ++index;
            }


        }

    }

    /* Sobeloperator über das reduzierte Bild (ohne Rand): die gewichtete
       obere Zeile wird addiert, die untere subtrahiert. */

    private int[] ConvolveImageX(int[] onematrix){
        int widOut=d_size-2;
        int[] xderivative=new int[widOut*widOut];
        int index=0;

        for(int row=1;row<d_size-1;row++){
            for(int col=1;col<d_size-1;col++){

                int position=(row-1)*d_size+col-1;

                // With {1,2,1} and 0 to 255 input, each result lies within ±1020.
                xderivative[index]=onematrix[0]*d_image[position]+onematrix[1]*d_image[position+1]+onematrix[2]*d_image[position+2];


                position=(row+1)*d_size+col-1;
                xderivative[index]=xderivative[index]-(onematrix[0]*d_image[position]+onematrix[1]*d_image[position+1]+onematrix[2]*d_image[position+2]);

                /* Das Bild soll auch in einem variablen Image-array gespeichert werden*/
                position=d_size*row+col;
                // d_finalImage is filled only here, so ConvolveImageX must run before
                // DetectThreshold reads it.
                d_finalImage[index]=d_image[position];


                ++index;
            }
        }
        return xderivative;

    }

    /* Sobeloperator über das reduzierte Bild (ohne Rand): die gewichtete
       linke Spalte wird subtrahiert, die rechte addiert. */

    private int[] ConvolveImageY(int[] onematrix){

        int widOut=d_size-2;
        int[] yderivative=new int[widOut*widOut];
        int index=0;
        int row,col;

        for(row=1;row<d_size-1;row++){
            for(col=1;col<d_size-1;col++){

                int position=(row-1)*d_size+col-1;

                // New int arrays start at zero, so subtracting first and adding second gives the
                // right sum.
                yderivative[index]=yderivative[index]-(onematrix[0]*d_image[position]+onematrix[1]*d_image[position+d_size]+onematrix[2]*d_image[position+2*d_size]);


                position=(row-1)*d_size+col+1;
                yderivative[index]=yderivative[index]+(onematrix[0]*d_image[position]+onematrix[1]*d_image[position+d_size]+onematrix[2]*d_image[position+2*d_size]);



                ++index;
            }
        }


        return yderivative;

    }



    /**
     * Returns a grey level from 0 to 255. It is 0 for a uniform patch, because 0/0 is NaN and
     * (int)NaN is 0.
     */
    public int DetectThreshold(){

        double EX=0.0;
        double EX2=0.0;
        double IX,IY;

        int[] matrix={1,2,1};

        int[] resultx=ConvolveImageX(matrix);
        int[] resulty=ConvolveImageY(matrix);

        /* Der Schwellwert ist der mit dem quadrierten Gradientenbetrag
           gewichtete Mittelwert der Grauwerte */

        for(int i=0;i<resultx.length;i++){
            IX=resultx[i];
            IY=resulty[i];


            EX=EX+(IX*IX+IY*IY);
            EX2=EX2+(IX*IX+IY*IY)*d_finalImage[i];
        }

        // Example: pixels 100 and 200 with weights 4 and 1 give (400 + 200) / 5 = 120.
        return (int)(EX2/EX);

    }



}
