package com.brilevik

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class PointsAdapter(
    private var points: List<MushroomPoint>, // Список точек для отображения
    private val onPointClick: (MushroomPoint) -> Unit, // Обработчик клика на точку
    private val onDeletePoint: (MushroomPoint) -> Unit, // Обработчик клика на кнопку удаления точки
    private val onEditPoint: (MushroomPoint) -> Unit // Обработчик клика на кнопку редактирования точки
) : RecyclerView.Adapter<PointsAdapter.ViewHolder>() {

    // Создание нового элемента списка (например, при прокрутке)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_point, parent, false) // Надувание layout для элемента списка
        return ViewHolder(view)
    }

    // Привязка данных к ViewHolder
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The point is captured per bind, so click handlers always act on the point shown in this
        // row even after recycling.
        val point = points[position] // Получение точки на текущей позиции
        holder.name.text = PointManager.getBaseName(point)
        // Four decimals, for example 55.75123 and 37.61756 shown as "55.7512, 37.6176"; Locale.US
        // keeps the decimal point, so the comma only separates the pair.
        holder.coordinates.text = "${String.format(Locale.US, "%.4f", point.latitude)}, ${String.format(Locale.US, "%.4f", point.longitude)}"
        val context = holder.itemView.context
        // The colour is read from the item's theme on every bind and falls back to white if the
        // attribute is unset; the TypedArray must be recycled after use.
        val typedArray = context.theme.obtainStyledAttributes(intArrayOf(R.attr.ngTextColor))
        val textColor = typedArray.getColor(0, Color.WHITE)
        typedArray.recycle()
        holder.name.setTextColor(textColor)
        holder.coordinates.setTextColor(textColor)

        holder.editButton.setOnClickListener { onEditPoint(point) }
        holder.itemView.setOnClickListener { onPointClick(point) }
        holder.deleteButton.setOnClickListener { onDeletePoint(point) }
    }

    // Возвращение размера списка
    override fun getItemCount() = points.size

    // Класс ViewHolder для отображения отдельных точек
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_point_name) // TextView для имени точки
        val coordinates: TextView = view.findViewById(R.id.tv_point_coordinates) // TextView для координат
        val deleteButton: ImageButton = view.findViewById(R.id.btn_delete_point)
        /**
         * This button triggers editing through onEditPoint, despite its id.
         */
        val editButton: ImageButton = view.findViewById(R.id.btn_take_photo)
    }

    // Обновление списка точек и уведомление RecyclerView
    fun updatePoints(newPoints: List<MushroomPoint>) {
        points = newPoints
        // Rebinds every row without animations; fine for short lists, but each keystroke in search
        // redraws all items.
        notifyDataSetChanged()
    }
}
