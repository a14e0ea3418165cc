/*
 * Property table for one message slot of one PA, with four rows: status, audio file name, duration
 * and date. The rows are filled by refreshItem from a fresh device read of the slot header. Status
 * edits are written into the shared PAInterface.messages grid, and then the owning form is told
 * through MsgChanged. Right-clicking the audio-file or date value opens an "Editar valor..." menu,
 * whose action re-reads that row from the device rather than opening an editor.
 */
package PA;

import Main.Device;
import Main.PATMessage;

import UI.JPropItem;
import UI.JPropTable;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TableModelEvent;

public class PAMsgPane extends JPropTable {
  private PATMessage pmsg;
  private PAInterface PAI;
  private int num_msg;
  private int num_pat;
  private PAForm parentF;
  private String name;
  
  /**
   * descr must hold at least three comma-separated fields, the third wrapped in one character on
   * each side, because addItems cuts the row-0 label from it. Construction also reads the device
   * once per row.
   */
  public PAMsgPane(String descr,PAForm _parent,PAInterface pai,int pat,int msg)
  {
    super(descr);
    parentF=_parent;
    PAI=pai;
    num_msg=msg;
    num_pat=pat;
    name=descr;
    System.out.printf("#PAMsgPane:|%d|%d|name:|%s|\n",pat,msg,name);
    this.addItems();
  }
	
	@Override
	protected void onTableClick(MouseEvent e,int row,int col){
		if(e.getButton()==MouseEvent.BUTTON1) return;

		if (e.getButton()==MouseEvent.BUTTON3) //right mouse
		{
			if(col==1) //value row
			{
				lista.setRowSelectionInterval(row,row);	//seleccion mouse

				// Rows 0 and 2 get no menu. Row 1 logs the cached description and then falls
				// through to the menu, as row 3 does.
				if(row==0) return;
				if(row==1)
				{
					String descrip = PAI.messages[num_pat][num_msg].descripcion;
					System.out.println("#onTableClick: "+descrip);
				}
				if(row==2) return;

				JPopupMenu popup = new javax.swing.JPopupMenu("properties_menu");

				popup.setInvoker(this);
				popup.setLocation(e.getXOnScreen(),e.getYOnScreen());

				java.awt.event.ActionListener listener = new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						if(e.getActionCommand().equals("Edit"))
						{
							try
							{
								// row is the click handler's parameter, captured by this listener.
								// Rows 1 and 3 are the only ones that reach here, and for them
								// editParam re-reads the slot and redraws the table.
								editParam(row);
							}
							catch(Exception ex)
							{
								System.out.printf("#Error(%s):%s",PAMsgPane.class.getName(),ex.getMessage());
							}
						}
					}
				};

				JMenuItem item;
        popup.add(item=new JMenuItem("Editar valor..."));
        item.setActionCommand("Edit");
        item.setBackground(Color.white);
        item.setHorizontalTextPosition(JMenuItem.LEFT);
        item.addActionListener(listener);

				popup.setVisible(true);
			}

		} // button 3
	}
  
  private void MsgErr(String err)
  {
    JOptionPane.showMessageDialog(null,err,"Error",JOptionPane.ERROR_MESSAGE);
  }
  
	// returns true = OK
  private boolean editParam(int row) throws Exception
  {
		// status en Enabled/Disabled
    if(row==0)
    {
        return false;
    }

    // Duracion
    if(row==2) return false;
		
    refreshItem(row,items);
    updateTableItems();
    return true;
  }
	
	//método que guarda los datos cambiados
	@Override
	public void onTableChanged(final TableModelEvent e)
	{
		//actualizar items a la nueva data
		int row=e.getFirstRow();// En qué fila (item) está cambiando el dato
		// Only row 0 changes stored data: valueIndex 1 ("Habilitado") marks the shared message
		// valid, and 0 ("Vacío") marks it invalid. Every change, on any row, still ends in
		// MsgChanged.
		int valueIndex = items[row].getValueIndex();
		
    System.out.println("#onTCH:"+row+"|"+valueIndex+"|");
    
    if(row==0) //status
		{
			if(valueIndex!=0)
				PAI.messages[num_pat][num_msg].valido=true;
			else
				PAI.messages[num_pat][num_msg].valido=false;
		}
		//archivo audio
		else if(row==1)
		{
			String oldVal= PAI.messages[num_pat][num_msg].descripcion;
			System.out.println("##audiofile:"+oldVal);
		}
		
		//notificar a padre:
		PAI.MsgChanged(num_pat,num_msg);
	}
  
  //obtiene el PatMessage directamente del dispositivo (nuevo objeto pmsg)
  public PATMessage getPATMessage(int pat_num,int msg_num)
  {
    try{
			// When the read fails, the previous pmsg is returned unchanged. Callers may then get
			// stale data, or null if no read has ever succeeded.
			pmsg = Device.PATGetAudioHeader(pat_num,msg_num);
    } catch(Exception ex)
    {
      System.out.printf("#Error(%s):%s",PAMsgPane.class.getName(),ex.getMessage());
    }
		return pmsg;
  }
  
  public void refreshItem(int item, JPropItem[] items) //toma el objeto pmsg y lo imprime en items[]..
  {
		// Each call does its own device read, so refreshData issues one read per row, four for
		// this pane.
		pmsg = getPATMessage(num_pat,num_msg); //obtiene datos frescos del dispositivo
		if(pmsg==null) return; // no read has succeeded yet: the row keeps its default value
    if(item==0) //status
    {
			if(pmsg.valido) items[0].setValueIndex(1);
			else items[0].setValueIndex(0);
			System.out.println("##rI0:|"+PAI.messages[num_pat][num_msg].descripcion+"|valid:|"+pmsg.valido+"|");
			System.out.println("#refreshItem:|"+pmsg.valido+"|");
			// Row 0 also pushes the validity up, so the parent form shows the same status as this
			// pane.
			parentF.updateMsgStatus(num_pat,num_msg,pmsg.valido);//actualiza status pantalla padre
    }
    else if(item==1) //archivo de audio
    {
      if(pmsg.descripcion.isEmpty()) items[1].setOptionValue(0,"");
      else
      {
				System.out.println("##rI1:|"+PAI.messages[num_pat][num_msg].descripcion+"|desc:|"+pmsg.descripcion+"|");
        items[1].setOptionValue(0,pmsg.descripcion);
      }
    }
    else if(item==2) //duraciòn
    {
      // A zero duration is shown as an empty cell instead of "0".
      if(pmsg.getDurationSecs()==0) items[2].setOptionValue(0,"");
      else
      {
				String durac = String.valueOf(pmsg.getDurationSecs());//segundos
				System.out.println("##rI2:|"+PAI.messages[num_pat][num_msg].descripcion+"|durac:|"+durac+"|");
        items[2].setOptionValue(0,durac);
      }
    }
    else if(item==3) //time
    {
      if(pmsg.dts.isEmpty()) items[3].setOptionValue(0,"");
      else
      {
        // The raw dts string is turned into display form by Device.getFDTSfromDTS before it is
        // shown.
        String dts = Device.getFDTSfromDTS(pmsg.dts);
				System.out.println("##rI3:|"+PAI.messages[num_pat][num_msg].dts+"|dts:|"+dts+"|");
        items[3].setOptionValue(0,dts);
      }
    }
  }
  
  public void refreshData(JPropItem[] items)
  {
    for(int i=0;i<items.length;i++)
    {
      refreshItem(i,items);
    }
    updateTableItems(); //Pedir a la tabla que recargue sus items para impactar en pantalla.
  }
  
  //forceUpdate: updates screen table
  private void updateDefaultActionItem(int row,boolean forceUpdate)
  {
    // Replaces the row's options with a fresh single-slot array, selects slot 0 and re-enables
    // default-on-click, which clears whatever refreshItem put there. The table is redrawn only
    // when forceUpdate is true.
    String[] audiofile = new String[1];
    JPropItem[] items=getItems();
    items[row].setOptions(audiofile);
    items[row].setValueIndex(0);
    items[row].setDoDefaultOnClick();
    if(forceUpdate)
			updateTableItems();
  }
  
  //4 parámetros
  private void addItems()
  {
    JPropItem[] items = new JPropItem[4];

		// Example: a descr of "Fallo,1,'Bienvenida',x" splits to "'Bienvenida'" at index 2 and
		// loses its quotes. With num_pat 0 it then becomes "Estado ( P1: Bienvenida )".
		name=name.split(",")[2];	//quita Fallo,x,desc,...
		name=name.substring(1,name.length()-1);	//quita '...'
		System.out.println("#addItems:|"+name+"|");
		name="Estado ( P"+String.valueOf(num_pat+1)+": "+name+" )";
		
    //Mensaje activo/no:
    items[0] = new JPropItem(name,true,new String[]{"Vacío","Habilitado"});
    items[0].setValueIndex(0);
		
		//audio
    String[] audiofile = new String[1];
    // Rows 1 to 3 hold a one-slot option array, and refreshItem sets its only entry with
    // setOptionValue(0, ...).
    items[1] = new JPropItem("Archivo de audio",false,audiofile);
    items[1].setValueIndex(0);
    items[1].setDoDefaultOnClick();
		
		//duración
    String[] duracion = new String[1];
    items[2] = new JPropItem("Duración",true,duracion);
    items[2].setValueIndex(0);
    items[2].setDoDefaultOnClick();
		
		//fecha
    String[] datetime = new String[1];
    items[3] = new JPropItem("Fecha",true,datetime);
    items[3].setValueIndex(0);
    items[3].setDoDefaultOnClick();
        
    setItems(items);
    // Fills the rows from the device as soon as they are installed.
    refreshData(this.items); //internal table
  }
}
